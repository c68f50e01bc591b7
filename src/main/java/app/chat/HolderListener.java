package app.chat;

/**
 * Set on ConversationListAdapter for its conversation rows.
 */
public interface HolderListener {
}
