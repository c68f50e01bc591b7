/*
 * Callback that receives the int index of a selected entry.
 */
package app.chat;

public interface IndexListener {
	void onIndexSelected(int index);
}
