/*
 * Reports an operation's outcome: a call record on success, or the exception.
 */
package app.chat;

public interface CallCallback {

    void onSuccess(CallRecord newSettings);
    void onError(Exception ex);
}
