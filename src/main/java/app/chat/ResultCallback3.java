/*
 * Callback with a success case that carries a string result and an error case that carries the
 * exception.
 */
package app.chat;

public interface ResultCallback3 {
    void onSuccess(String result);
    void onError(Exception e);
}
