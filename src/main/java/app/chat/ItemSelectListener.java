/*
 * Callback that receives the ContactItem that was selected.
 */
package app.chat;

public interface ItemSelectListener {
	void onItemSelected(ContactItem item);
}
