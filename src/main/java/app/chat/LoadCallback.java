/*
 * Receives either the loaded Message or an error description string.
 */
package app.chat;

public interface LoadCallback {
    void onLoaded(Message message);
    void onLoadError(String error);
}
