package app.chat;

/**
 * Told when the user asks for a new chat (the chats tab's button); the app opens the contact
 * list to pick whom to write to.
 */
public interface OnNewChatListener {
    void onNewChat();
}
