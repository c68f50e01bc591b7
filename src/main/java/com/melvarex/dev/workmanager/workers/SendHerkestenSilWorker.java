/*
 * Sends a delete request for a batch of messages to a direct contact or a group. The constructor
 * parses the message ids from a JSON array string in the input and reads the public key and
 * RECIPIENT_ID; an id containing "@" marks a direct chat. doWork resolves the recipient the same
 * way the other send workers do: a direct contact gets the public key as its alias, and a group
 * gets its topic and display name. It then passes the id list to ChatManager.sendDeleteMessages.
 */
package com.melvarex.dev.workmanager.workers;

import app.chat.UserAccount;
import app.chat.User;
import app.chat.ChatManager;
import app.chat.ChatGroup;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class SendHerkestenSilWorker extends Worker {
    private String publicKey;

    private String recipientId;
    private String chatType;
    /**
     * Raw list holding the message ids as strings, filled in by the constructor.
     */
    List messageIds;

    public SendHerkestenSilWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        String messages = getInputData().getString("SEND_HERKESTEN_SIL_MESSAGE_WORKER_MESSAGE_IDS");

        List messageList = new ArrayList();
        try {
            // The ids arrive as one JSON array string; for example, ["a1","b2"] yields a list of
            // two ids in the same order.
            JSONArray array = new JSONArray(messages);
            for (int i = 0; i < array.length(); i++) {
                String messageId = array.getString(i);
                messageList.add(messageId);
                Log.d("!!!", "messageid: " + messageId);
            }
        } catch (JSONException e) {
            // Malformed JSON is only logged. Ids parsed before the error are kept, so the job can
            // go on with a partial or empty list.
            Log.d("!!!", "handleHerkestenSil JSON PARSE EXCEPTION: " + e.getMessage());
        }
        messageIds = messageList;
        publicKey = getInputData().getString("RECIPIENT_PUBLIC_KEY");
        recipientId = workerParams.getInputData().getString("RECIPIENT_ID");
        chatType = recipientId.contains("@") ? "direct" : "group";
    }

    @Override
    public Result doWork() {
        Map<String, Object> extras = new HashMap<>();

        User recipient=null;
        if (chatType.equals("direct")) {
            try {
                recipient = ChatManager.getInstance().getMessageSender().findAccount(recipientId);
                // The alias carries the public key whether the account came from the lookup or
                // from the fallback below.
                recipient.setAlias(publicKey);
            } catch (Exception e) {
                recipient = new UserAccount(recipientId);
                recipient.setAlias(publicKey);
            }

        } else if (chatType.equals("group")) {
            try {
                recipient = new UserAccount(recipientId);
                ChatGroup info = ChatManager.getInstance().getMessageFactory().getGroup(recipientId);

                recipient.setAlias(info.getTopic());
                recipient.setOccupation(info.getDisplayName());

            } catch (Exception e) {
                // If the group cannot be read, the job fails and no delete request goes out.
                return Result.failure();
            }

        }

        // The call is made without waiting for a result, so the job reports success as soon as the
        // request is handed over.
        ChatManager.getInstance().sendDeleteMessages(recipient, messageIds,null , null);
        return Result.success();

    }
}
