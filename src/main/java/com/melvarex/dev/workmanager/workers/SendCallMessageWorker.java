/*
 * Sends a call invitation for a stored call record to a direct contact or a group. The constructor
 * reads the message id, the public key and RECIPIENT_ID, and treats ids containing "@" as direct
 * chats. doWork builds the recipient: a direct contact carries the public key as its alias, while
 * a group account carries the group topic and display name. It then turns the call record found by
 * the message id into invitation JSON and sends it through ChatManager as a "call" message.
 */
package com.melvarex.dev.workmanager.workers;

import app.chat.UserAccount;
import app.chat.User;
import app.chat.ChatManager;
import app.chat.CallRecord;
import app.chat.ChatGroup;
import app.chat.MeetingUtils;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.HashMap;
import java.util.Map;

public class SendCallMessageWorker extends Worker {
    private String publicKey;
    private String messageId;

    private String recipientId;
    private String chatType;

    public SendCallMessageWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        messageId = getInputData().getString("SEND_TEXT_MESSAGE_WORKER_MESSAGE_ID");
        // This value comes from the key worker's output when the two are chained.
        publicKey = getInputData().getString("RECIPIENT_PUBLIC_KEY");
        recipientId = workerParams.getInputData().getString("RECIPIENT_ID");
        chatType = recipientId.contains("@") ? "direct" : "group";
    }

    @Override
    public Result doWork() {
        Map<String, Object> extras = new HashMap<>();
        User account = null;
        if (chatType.equals("direct")) {
            // If the account lookup throws, a bare account is built from the id; in both cases the
            // alias holds the public key.
            try {
                account = ChatManager.getInstance().getMessageSender().findAccount(recipientId);
                account.setAlias(publicKey);
            } catch (Exception e) {
                account = new UserAccount(recipientId);
                account.setAlias(publicKey);
            }

        } else if (chatType.equals("group")) {
            // Any exception while reading the group, for example an unknown group id, fails the
            // job before anything is sent.
            try {
                account = new UserAccount(recipientId);
                ChatGroup info = ChatManager.getInstance().getMessageFactory().getGroup(recipientId);

                account.setAlias(info.getTopic());
                account.setOccupation(info.getDisplayName());

            } catch (Exception e) {
                return Result.failure();
            }

        }

        // The record found by messageId supplies the room name, the call type and the note, which
        // serves as the invitation's original id.
        CallRecord callRecord = ChatManager.getInstance().getContactHandler().getCallRecord(messageId);
        String roomId = callRecord.getRoomName();
        String callType = callRecord.getCallType();
        String originalId = callRecord.getNote();
        String body = MeetingUtils.createCallInvitationJson(roomId, callType, "call_invitation", originalId);
        // The "__mid" extra repeats the note value that the invitation body also carries.
        extras.put("__mid", originalId);

        ChatManager.getInstance().sendMessage(account, body, chatType, extras, "call", null);
        return Result.success();

    }
}
