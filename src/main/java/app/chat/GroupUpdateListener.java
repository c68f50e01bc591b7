package app.chat;

/**
 * Receives an updated ChatGroup together with a ChatException.
 */
public interface GroupUpdateListener {

    void onGroupUpdated(ChatGroup chatGroup,ChatException ex);
}
