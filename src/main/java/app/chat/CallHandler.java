package app.chat;

/**
 * Starts an audio or video call with a contact from a list row or a message.
 */
public interface CallHandler {
    void startCall(User contact, String callType, String callSource);
}
