/*
 * A WorkManager job that resolves the recipient's public key and returns it as output data under
 * RECIPIENT_PUBLIC_KEY, so the next worker in a chain receives it as input. The constructor reads
 * RECIPIENT_ID and classifies the chat: an id containing "@" is direct, anything else is a group.
 * Group chats finish at once with a fixed key value. Direct chats ask ChatManager for the key, and
 * the work completes only when that callback settles the future.
 */
package com.melvarex.dev.workmanager.workers;

import app.chat.UserAccount;
import app.chat.User;
import app.chat.ChatManager;

import android.content.Context;

import androidx.concurrent.futures.ResolvableFuture;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

public class GetPublicKeyFromServer extends ListenableWorker {

    private User recipient;
    private String recipientId;
    private String chatType;
    private Context context;
    private String messageId;

    public GetPublicKeyFromServer(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
        // RECIPIENT_ID must be present in the input data; a null id fails at the contains call
        // below.
        recipientId = workerParams.getInputData().getString("RECIPIENT_ID");
        messageId = workerParams.getInputData().getString("SEND_TEXT_MESSAGE_WORKER_MESSAGE_ID");

        recipient = new UserAccount(recipientId);
        chatType = recipientId.contains("@") ? "direct" : "group";
    }

    @Override
    public ListenableFuture<Result> startWork() {
        // A ResolvableFuture lets the asynchronous key callback settle the result after startWork
        // has already returned.
        ResolvableFuture<Result> future = ResolvableFuture.create();

        if(chatType.equals("group")){
            future.set(Result.success(buildKeyPayload("987654321")));

            return future;

        }
        else if(chatType.equals("direct")){

            ChatManager.getInstance().requestRecipientPublicKey(recipient, new ChatManager.PublicKeyCallback() {

                @Override
                public void onSuccess(String publicKey) {
                    Data data = buildKeyPayload(publicKey);
                    future.set(Result.success(data));
                }

                @Override
                public void onError(Exception e) {
                    // A failed result stops this work, and WorkManager marks any work chained
                    // after it as failed too, so no send runs without a key.
                    future.set(Result.failure());
                }
            });

            return future;
        }

        future.set(Result.failure());
        return future;
    }

    /**
     * The send workers read their public key input under this same key name.
     */
    private Data buildKeyPayload(String publicKey) {
        return new Data.Builder()
                .putString("RECIPIENT_PUBLIC_KEY", publicKey)
                .build();
    }
}
