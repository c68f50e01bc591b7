/*
 * Receives online, last-seen and typing updates, called in that order per update.
 */
package app.chat;

public interface PresenceListener {
    void onOnlineChanged(boolean isOnline);

    void onLastSeenReceived(long lastSeen);

    void onTypingChanged(boolean isTyping);
}
