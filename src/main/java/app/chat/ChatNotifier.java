package app.chat;

/**
 * The call screens and the incoming call service hear the call's events through this listener,
 * which CallsHandler calls for each registered screen.
 */
public interface ChatNotifier {

    void onCallEnded(String callId);
    void onCallAccepted(String roomName,String callType);
    void onCallRejected(String roomName,String callType,String recipientEmail);
    void onCallMessageDelivered(String messageId);
    void onPeerHungUp(String roomId,String roomName);
    void onCallHungUp(String roomName,String callType,String userId);
    void onCallMissed(String roomName,String callType,String tag);
    void notifyRemoval(String key,String value,String timestamp);
    void onCallSignal(String signal,String roomName,String senderId);
}
