/*
 * Handles the two actions of a chat message notification: "cevapla" sends the text typed into the
 * notification as a reply, and "okundu_olarak_isaretle" marks the conversation read and clears its
 * notification channel group. A "to" value containing "@" is treated as a direct contact, whose
 * key is fetched with fetchRecipientKey before anything else is done; any other value is looked up
 * as a group and used at once. After a reply is delivered, the message is stored through
 * ChatActions, the conversation is flagged as new, a notification showing the reply is posted and
 * the conversation is marked read.
 */
package com.melvarex.dev.notifications;

import app.chat.ChatActions;
import app.chat.ChatException;
import app.chat.ChatGroup;
import app.chat.ChatManager;
import app.chat.Conversation;
import app.chat.Message;
import app.chat.MessageListener;
import app.chat.MessageReceivedHandler;
import app.chat.NotificationChannelManager;
import app.chat.StringUtils;
import app.chat.TextResultListener;
import app.chat.User;
import app.chat.UserAccount;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.RemoteInput;

import java.util.HashMap;
import java.util.Map;

public class ReplyFromNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Null when the intent carries no RemoteInput results, which skips the reply branch.
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        String action = intent.getStringExtra("action");
        final String to = intent.getStringExtra("to");
        // Defaults to 0 when the extra is missing; only the mark-read branch cancels this
        // notification id.
        int notificationId = intent.getIntExtra("uniqueID",0);

        // An intent without an action extra is ignored.
        if (action != null) {
            if (action.equals("cevapla")) {
                if (remoteInput != null) {
                    // The text under the reply_from_notification key is trimmed before the check
                    // below, so surrounding whitespace is never sent.
                    final String replyText = remoteInput.getString("reply_from_notification").trim();

                    // When the recipient or the reply is empty, nothing is sent and no feedback is
                    // shown.
                    if (StringUtils.isNotEmpty(to) && StringUtils.isNotEmpty(replyText)) {
                        if (to.contains("@")) {
                            // A known account is reused; otherwise a new UserAccount is built from
                            // the to address alone.
                            User account = ChatManager.getInstance().getMessageSender().findAccount(to);
                            if (account == null) {
                                account = new UserAccount(to);
                            }
                            final User finalAccount = account;
                            // The message is sent only after fetchKey succeeds, with the returned
                            // alias set on the account first; on error the reply is not sent and a
                            // toast says so.
                            ChatManager.getInstance().fetchRecipientKey(account, new TextResultListener() {
                                @Override
                                public void onSuccess(String alias) {

                                    finalAccount.setAlias(alias);

                                    Map<String, String> optionalArguments = new HashMap<>();
                                    // The reply goes out as a "direct" "text" message with an
                                    // empty argument map.
                                    ChatManager.getInstance().sendMessage(finalAccount, replyText, "direct",
                                            optionalArguments, "text", new MessageListener() {
                                                @Override
                                                public void onMessageError(Message message, ChatException e) {
                                                    // The error callback still stores the message, but
                                                    // only when no exception accompanies it.
                                                    if (e == null) {
                                                        ChatActions.getInstance().addMessage(message);
                                                    }
                                                }

                                                @Override
                                                public void onMessageDelivered(Message message, ChatException e) {
                                                    if (e == null) {
                                                        // The status is set to 100 before addMessage, so the
                                                        // stored message carries it.
                                                        message.setStatus(100L);
                                                        ChatActions.getInstance().addMessage(message);

                                                        User user = ChatManager.getInstance().getLoggedUser();
                                                        // Sync runs before the conversation for to is looked
                                                        // up; the result is dereferenced without a null
                                                        // check, so a conversation must exist for to.
                                                        ChatManager.getInstance().getGroupHandler().sync();
                                                        Conversation conversation = ChatManager.getInstance().getGroupHandler().getConversation(to);
                                                        // The conversation is credited to the logged-in user
                                                        // and flagged new before the notification is built
                                                        // from it.
                                                        conversation.setSourceId(user.getEmail());
                                                        conversation.setIsNew(true);

                                                        // Posts a notification showing the sent reply under
                                                        // the message id, then marks the direct conversation
                                                        // read by the contact's email.
                                                        MessageReceivedHandler.showDirectNotification(context, finalAccount, replyText,
                                                                conversation, message.getId(), false, true);
                                                        ChatManager.getInstance().getGroupHandler().markAsRead(finalAccount.getEmail());
                                                    }
                                                }

                                                // Read receipts need no handling here.
                                                @Override
                                                public void onMessageRead(Message message, ChatException e) {

                                                }
                                            });
                                }

                                @Override
                                public void onError(Exception e) {
                                    Toast.makeText(context, "Alıcının anahtarı alınamadı", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            // Group replies skip the key fetch. The group returned by getGroup(to)
                            // is dereferenced directly, and its id, topic and display name fill
                            // the email, alias and occupation of a new UserAccount used as the
                            // send target.
                            final ChatGroup group = ChatManager.getInstance().getMessageFactory().getGroup(to);
                            User account = new UserAccount();
                            account.setEmail(group.getGroupId());
                            account.setAlias(group.getTopic());
                            account.setOccupation(group.getDisplayName());

                            Map<String, String> optionalArguments = new HashMap<>();
                            final String finalText = replyText;
                            // Sent at once as a "group" "text" message; the callbacks mirror the
                            // direct branch.
                            ChatManager.getInstance().sendMessage(account, replyText, "group", optionalArguments, "text", new MessageListener() {
                                @Override
                                public void onMessageError(Message message, ChatException e) {
                                    if (e == null) {
                                        ChatActions.getInstance().addMessage(message);
                                    }
                                }

                                @Override
                                public void onMessageDelivered(Message message, ChatException e) {
                                    if (e == null) {
                                        message.setStatus(100L);
                                        ChatActions.getInstance().addMessage(message);

                                        User user = ChatManager.getInstance().getLoggedUser();
                                        ChatManager.getInstance().getGroupHandler().sync();
                                        Conversation conversation = ChatManager.getInstance().getGroupHandler().getConversation(to);
                                        conversation.setSourceId(user.getEmail());
                                        conversation.setIsNew(true);

                                        // The group notification shows the conversation's contact
                                        // full name, the fixed label "Siz" and the sent text.
                                        MessageReceivedHandler.showGroupNotification(context, to, conversation.getContactFullname(),  "Siz", finalText, account.getPictureUrl(),
                                                conversation, message.getId(), false, true);
                                        // Marks the group read by its id, which was stored as the
                                        // account email.
                                        ChatManager.getInstance().getGroupHandler().markAsRead(account.getEmail());
                                    }
                                }

                                @Override
                                public void onMessageRead(Message message, ChatException e) {

                                }
                            });
                        }
                    }
                }
            } else if (action.equals("okundu_olarak_isaretle")) {
                // The same "@" test as in the reply branch picks between a direct contact and a
                // group.
                if (to.contains("@")) {
                    User account = ChatManager.getInstance().getMessageSender().findAccount(to);
                    if (account == null) {
                        account = new UserAccount(to);
                    }
                    final User finalAccount = account;
                    // Marking read and clearing the channel group happen only after the key fetch
                    // succeeds; a fetch error is ignored silently.
                    ChatManager.getInstance().fetchRecipientKey(account, new TextResultListener() {
                        @Override
                        public void onSuccess(String alias) {
                            finalAccount.setAlias(alias);

                            ChatManager.getInstance().getGroupHandler().markAsRead(finalAccount.getEmail());
                            NotificationChannelManager.getInstance(context).clearChannelGroup(finalAccount.getEmail());
                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });
                } else {
                    // Groups are marked read and their channel group cleared immediately, keyed by
                    // group id.
                    final ChatGroup group = ChatManager.getInstance().getMessageFactory().getGroup(to);
                    User account = new UserAccount();
                    account.setEmail(group.getGroupId());

                    ChatManager.getInstance().getGroupHandler().markAsRead(account.getEmail());
                    NotificationChannelManager.getInstance(context).clearChannelGroup(account.getEmail());
                }

                // Runs once either branch returns, so for a direct contact the notification is
                // cancelled before the async key fetch completes, and even if it fails.
                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notificationId);
            }
        }
    }
}
