/*
 * Process-wide holder of a list of ContactItem objects, created lazily by getInstance.
 */
package app.chat;

import java.util.ArrayList;
import java.util.List;

public class SelectionStore {

	private static SelectionStore instance;

	private List<ContactItem> items = new ArrayList<>();

	private SelectionStore() {

	}

	public List<ContactItem> getItems() {
		return items;
	}

	public void setItems(List<ContactItem> items) {
		// Stores the given list reference as it is, replacing the current list.
		this.items = items;
	}

	public void clearInstance() {
		// The next getInstance call builds a fresh store with an empty list; callers that still
		// hold the old instance keep it.
		instance = null;
	}

	public static SelectionStore getInstance() {
		if (instance == null) {
			instance = new SelectionStore();
		}
		return instance;
	}

}
