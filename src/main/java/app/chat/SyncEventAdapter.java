package app.chat;

/**
 * The message events of one conversation: SettingsCallback under the name its callers use. A
 * message added arrives as onConversationChanged, a changed one as onConversationDeleted and a
 * removed one as onConversationRemoved; the other names hand on to these.
 */
public abstract class SyncEventAdapter extends SettingsCallback {

    public void addMessage(Message message, String source) {
        onConversationChanged(message, source);
    }

    public void insertMessage(Message message, String source) {
        onConversationChanged(message, source);
    }

    public void onNewMessage(Message message, String source) {
        onConversationChanged(message, source);
    }

    public void updateMessage(Message message, String source) {
        onConversationDeleted(message, source);
    }

    public void onMessageUpdated(Message message, String source) {
        onConversationDeleted(message, source);
    }

    public void onMessageRemoved(Message message) {
        onConversationRemoved(message);
    }
}
