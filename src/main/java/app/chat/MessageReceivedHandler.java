package app.chat;

import android.content.Context;

/**
 * Receives the server's events for the logged user: pushes (onMessageReceived) and the pending
 * events fetched at start (fetchAllMessages, task get_messages). Each event is stored and handed on.
 */
public class MessageReceivedHandler {

    public static void onMessageReceived(SessionData data, Context context) {
    }

    public static void fetchAllMessages(Context context, User user, String lastMessageId, StringCallback callback) {
    }

    public static void cancelNotification(int id) {
    }

    public static void showDirectNotification(Context context, User sender, String text, Conversation conversation, String messageId, boolean alert, boolean fromMe) {
    }

    public static void showGroupNotification(Context context, String groupId, String title, String senderName, String text, String imageUrl, Conversation conversation, String messageId, boolean alert, boolean fromMe) {
    }

    public static String decryptMessage(Context context, String data, String privateKey, String publicKey, User user) {
        return null;
    }
}
