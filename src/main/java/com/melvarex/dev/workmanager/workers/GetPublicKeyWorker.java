/*
 * A WorkManager job that resolves a recipient's public key and passes it on as output under
 * RECIPIENT_PUBLIC_KEY. It classifies the chat by whether RECIPIENT_ID contains "@". For direct
 * chats the constructor looks up a known account through the message sender; if that lookup
 * throws, it falls back to a bare UserAccount built from the id. startWork then completes a group
 * chat immediately with a fixed key value. A direct chat waits for ChatManager.fetchRecipientKey,
 * whose callback resolves the returned future with success or failure.
 */
package com.melvarex.dev.workmanager.workers;

import app.chat.UserAccount;
import app.chat.User;
import app.chat.ChatManager;
import app.chat.KeyCallback;

import android.content.Context;

import androidx.concurrent.futures.ResolvableFuture;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

public class GetPublicKeyWorker extends ListenableWorker {

    private User currentUser;
    private User recipient;
    private String recipientId;
    private String chatType;

    public GetPublicKeyWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        // RECIPIENT_ID is required; the constructor calls contains on it right away.
        recipientId = workerParams.getInputData().getString("RECIPIENT_ID");

        currentUser = ChatManager.getInstance().getLoggedUser();
        chatType = recipientId.contains("@") ? "direct" : "group";

        if (chatType.equals("direct")) {
            // Any exception from the lookup, such as an unknown contact, is absorbed here, so the
            // key request below always has a recipient object.
            try {
                recipient = ChatManager.getInstance().getMessageSender().findAccount(recipientId);
            } catch (Exception e) {
                recipient = new UserAccount(recipientId);
            }

        } else {
            recipient = new UserAccount(recipientId);
        }
    }

    @Override
    public ListenableFuture<Result> startWork() {
        ResolvableFuture<Result> future = ResolvableFuture.create();

        if(chatType.equals("group")){
            future.set(Result.success(buildKeyPayload("987654321")));

            return future;

        }
        else if(chatType.equals("direct")){

            // The future stays unresolved until one of these callbacks runs, and WorkManager keeps
            // the work running until then.
            ChatManager.getInstance().fetchRecipientKey(recipient, new KeyCallback() {
                @Override
                public void onSuccess(String publicKey) {
                    Data data = buildKeyPayload(publicKey);
                    future.set(Result.success(data));
                }

                @Override
                public void onError(Exception e) {
                    future.set(Result.failure());
                }
            });

            return future;
        }

        future.set(Result.failure());
        return future;
    }

    private Data buildKeyPayload(String publicKey) {
        return new Data.Builder()
                .putString("RECIPIENT_PUBLIC_KEY", publicKey)
                .build();
    }
}
