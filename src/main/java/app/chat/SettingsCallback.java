/*
 * Base listener with an empty body for each session, contact, conversation, message, group,
 * attachment and reminder event. A subclass overrides only the notifications it needs, and the
 * rest do nothing.
 */
package app.chat;

public class SettingsCallback {
    public void onSessionChanged(User session, String message) {
    }

    public void onContactChanged(CallRecord contact, String message) {
    }

    public void onConversationUpdated(Message con) {
    }

    public void onConversationChanged(Message con, String message) {
    }

    public void onConversationDeleted(Message con, String message) {
    }

    public void onConversationRemoved(Message con) {
    }

    public void onAttachmentChanged(SettingsState con, String message) {
    }

    public void onMessageChanged(Conversation item, String message) {
    }

    public void onGroupChanged(ChatGroup group, String message) {
    }

    public void onMessageDeleted(Conversation item, String message) {
    }

    public void onReminderChanged(GlobalSettings reminder, String message) {
    }
}
