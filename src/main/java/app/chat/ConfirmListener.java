/*
 * Callback with one method for a confirmation and one for a cancel.
 */
package app.chat;

public interface ConfirmListener {
	void onConfirm();
	void onCancel();
}
