package app.chat;

/**
 * Set on ConversationListAdapter for the conversation rows' menu.
 */
public interface MenuListener {
}
