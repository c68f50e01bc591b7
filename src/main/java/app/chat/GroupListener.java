package app.chat;

/**
 * Receives a changed ChatGroup together with a ChatException.
 */
public interface GroupListener {

    void onGroupChanged(ChatGroup groupName,ChatException ex);
}
