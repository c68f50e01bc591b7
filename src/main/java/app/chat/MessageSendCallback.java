/*
 * Reports a send's success, failure or cancellation with the message, its id and a ChatException.
 */
package app.chat;

public interface MessageSendCallback {

    void onSendSuccess(Message message, String messageId, ChatException exception);

    void onSendFailure(Message message, String messageId, ChatException exception);

    void onSendCancelled(Message message, String messageId, ChatException exception);
}
