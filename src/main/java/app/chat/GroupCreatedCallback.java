package app.chat;

/**
 * Result of GroupManager.createGroup: the new group and a null status, or the error.
 */
public interface GroupCreatedCallback {

    void onGroupChanged(ChatGroup group, ChatException status);
}
