/*
 * Sends an existing chat message, identified by its id, to a direct contact or a group. The
 * constructor reads the message id, the public key and RECIPIENT_ID, and an id containing "@"
 * means a direct chat. doWork builds the recipient: a direct contact carries the public key as its
 * alias, and a group carries its topic and display name. It then calls
 * ChatManager.sendNewChatMessage with a listener whose callbacks do nothing. The job therefore
 * succeeds as soon as the send is handed off, whatever later happens to delivery.
 */
package com.melvarex.dev.workmanager.workers;

import app.chat.UserAccount;
import app.chat.User;
import app.chat.ChatManager;
import app.chat.ChatGroup;
import app.chat.MessageListener;
import app.chat.Message;
import app.chat.ChatException;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.HashMap;
import java.util.Map;

public class SendTextMessageWorker extends Worker {
    private Context context;

    private String publicKey;
    private String messageId;

    private String recipientId;
    private String chatType;

    public SendTextMessageWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
        // Identifies the message to send; this worker never reads the message content itself.
        messageId = getInputData().getString("SEND_TEXT_MESSAGE_WORKER_MESSAGE_ID");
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
                // If the lookup below throws, the fallback account still receives the same public
                // key as its alias.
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
                // A group that cannot be read fails the job, and sendNewChatMessage is never
                // reached.
                return Result.failure();
            }

        }

        // Error, delivery and read callbacks are ignored, so none of those outcomes changes the
        // worker's result.
        ChatManager.getInstance().sendNewChatMessage(recipient,messageId,null ,new MessageListener() {
            @Override
            public void onMessageError(Message message, ChatException messageStatus) {
            }

            @Override
            public void onMessageDelivered(Message message, ChatException messageStatus) {

            }

            @Override
            public void onMessageRead(Message message, ChatException messageStatus) {

            }
        });

        return Result.success();

    }
}
