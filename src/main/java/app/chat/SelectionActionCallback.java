/*
 * Action-mode callback that maps the delete and select-all menu items to string actions on a
 * CallFragment and passes the ActionMode along. Any other item returns false and is left
 * unhandled.
 */
package app.chat;

import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.melvarex.dev.R;

public class SelectionActionCallback extends MenuActionModeCallback {

	private final CallFragment actionHandler;

	public SelectionActionCallback(CallFragment actionHandler, int menuRes) {
		super(menuRes);
		this.actionHandler = actionHandler;
	}

	@Override
	public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
		int id = item.getItemId();
		boolean result;
		switch (id){
			case R.id.action_delete:
				actionHandler.onStringAction("DELETE_ACTION",mode);
				result = true;
				break;
			case R.id.action_select_all:
				actionHandler.onStringAction("SELECT_ALL_ACTION",mode);
				result = true;
				break;
			default:
				result = false;
				break;
		}
		return result;
	}
}
