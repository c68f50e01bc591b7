package app.chat;

/**
 * All methods are no-ops, so subclasses override only the events they need.
 */
public class SettingsCallback {
    public void onSessionChanged(Account session, String message) {
    }

    public void onContactChanged(CallRecord contact, String message) {
    }

    public void onConversationUpdated(Message con) {
    }

    public void onConversationChanged(Message con, String message) {
    }

    public void onConversationDeleted(Message con, String message) {
    }

    public void onAttachmentChanged(SettingsState con, String message) {
    }

    public void onMessageChanged(GroupItem item, String message) {
    }

    public void onGroupChanged(ChatUserInfo group, String message) {
    }

    public void onMessageDeleted(GroupItem item, String message) {
    }

    public void onReminderChanged(GlobalSettings reminder, String message) {
    }
}
