/*
 * Callback that receives a Message once it has been loaded.
 */
package app.chat;

public interface LoadedListener {
	void onLoaded(Message item);
}
