/*
 * Reports either a string result or the exception that prevented it.
 */
package app.chat;

public interface ResultCallback {
    void onSuccess(String result);
    void onError(Exception ex);
}
