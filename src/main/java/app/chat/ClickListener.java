package app.chat;

/**
 * Receives a tap on a conversation row.
 */
public interface ClickListener {
    void onConversationClick(Conversation conversation, int position);
}
