/*
 * Callbacks for a message's error, delivered and read events, each passing a ChatException.
 */
package app.chat;

public interface MessageListener {

    void onMessageError(Message message, ChatException exception);

    void onMessageDelivered(Message message, ChatException exception);

    void onMessageRead(Message message, ChatException exception);
}
