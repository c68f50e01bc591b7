/*
 * Receives chat updates and changes to or removals of call records, each with a ChatException.
 */
package app.chat;

public interface ChatListener {

    void onChatUpdated(ChatException ex);

    void onCallRemoved(CallRecord call,ChatException ex);

    void onCallUpdated(CallRecord call,ChatException ex);
}
