package app.chat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;

import com.melvarex.dev.AppContext;
import com.melvarex.dev.R;
import com.melvarex.dev.connectivity.AbstractNetworkReceiver;
import com.melvarex.dev.notifications.ReplyFromNotificationReceiver;
import com.melvarex.dev.ui.call.IncomingCallService;
import com.melvarex.dev.ui.messages.activities.MessageListActivity;
import com.melvarex.dev.ui.tabs.YildizTabActivity;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Receives the server's events for the logged user: pushes (onMessageReceived, source
 * "from_notification") and the pending events fetched at start (fetchAllMessages, task
 * get_messages, source "from_get_messages"). An event carries the fields of the request that
 * caused it (task, type, from, to, mid, data, date, groupid) plus the sender's public key (pub).
 * A message is decrypted, stored, handed to the open chat and the chats list, and notified.
 */
public class MessageReceivedHandler {

    private static final String TAG = "MessageReceivedHandler";

    public static void onMessageReceived(SessionData data, Context context) {
        JSONObject event = new JSONObject(data.getData());
        try {
            // The push's sender field is the event's "from".
            if (!event.has("from") && data.getFrom() != null) {
                event.put("from", data.getFrom());
            }
        } catch (Exception e) {
            Log.d(TAG, "push error " + e.getMessage());
        }
        handleEvent(context, event, "from_notification");
    }

    /**
     * Posts get_messages and handles the events it returns, oldest first. The server's current
     * version code is kept in VERSION_CODE_FROM_SERVER_PREF before the callback runs; the callback
     * gets the reply's status, or null when the request failed.
     */
    public static void fetchAllMessages(final Context context, User user, String lastMessageId, final StringCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("task", "get_messages");
        params.put("eposta", user.getEmailAddress());
        params.put("clientid", user.getFirstName());
        params.put("token", user.getLastName());
        new HttpClient(context).sendPost(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String result) {
                String status = null;
                try {
                    JSONObject reply = new JSONObject(result);
                    status = reply.getString("status");
                    if (status.equals("200")) {
                        if (reply.has("version")) {
                            Preferences.saveStringPref(context, "VERSION_CODE_FROM_SERVER_PREF", reply.getString("version"));
                        }
                        JSONArray events = reply.optJSONArray("data");
                        for (int i = 0; events != null && i < events.length(); i++) {
                            handleEvent(context, events.getJSONObject(i), "from_get_messages");
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, "get_messages reply error " + e.getMessage());
                }
                if (callback != null) {
                    callback.onResult(status);
                }
            }

            @Override
            public void onError(Exception e) {
                Log.d(TAG, "get_messages error " + e.getMessage());
                if (callback != null) {
                    callback.onResult(null);
                }
            }
        }, Config.getInstance().getLabel(), params);
    }

    private static void handleEvent(Context context, JSONObject event, String source) {
        try {
            User me = ChatManager.getInstance().getLoggedUser();
            ChatDatabase chatDatabase = ChatDatabase.getInstance(context);
            SQLiteDatabase db = chatDatabase.getWritableDatabase(me.getPassword());
            String task = event.optString("task");
            String from = event.optString("from");
            String groupId = event.optString("groupid");

            if (task.equals("message_delivered") || task.equals("message_read")) {
                JSONArray mids = new JSONArray(event.optString("mid", "[]"));
                for (int i = 0; i < mids.length(); i++) {
                    String mid = mids.getString(i);
                    if (task.equals("message_delivered")) {
                        chatDatabase.updateStatusD2(db, mid, event.optString("date"));
                        ChatManager.getInstance().getContactHandler().dispatchMessageDelivered(mid);
                    } else {
                        chatDatabase.updateStatusD3(db, mid, event.optString("date"));
                    }
                    updateOpenMessage(chatDatabase.getMessageByMid(db, mid), task.equals("message_read") ? 300L : 250L, source);
                }
                ChatManager.getInstance().getGroupHandler().sync();
                return;
            }
            if (task.equals("endcall")) {
                ChatManager.getInstance().getContactHandler().dispatchCallMissed(event.optString("uid"), null, null);
                ChatManager.getInstance().getContactHandler().dispatchCallUpdated(event.optString("uid"), from);
                return;
            }
            if (task.equals("news")) {
                showNewsNotification(context, event);
                return;
            }
            if (task.equals("writing")) {
                showTyping(from, event.optLong("date"), groupId);
                return;
            }
            if (!task.equals("send_message")) {
                return;
            }
            if (event.optString("type").equals("delete_message")) {
                JSONArray mids = new JSONArray(event.optString("mid", "[]"));
                for (int i = 0; i < mids.length(); i++) {
                    chatDatabase.markMessageDeletedForAll(db, mids.getString(i));
                    updateOpenMessage(chatDatabase.getMessageByMid(db, mids.getString(i)), null, source);
                }
                ChatManager.getInstance().getGroupHandler().sync();
                return;
            }

            // A group message is encrypted with the sender's private key and the group's public
            // key, so it opens with the group's private key and the sender's public key. Anything
            // else was encrypted for this user's own key pair.
            String privateKey;
            ChatGroup group = groupId.isEmpty() ? null : ChatManager.getInstance().getMessageFactory().getGroup(groupId);
            if (group == null && !groupId.isEmpty()) {
                group = chatDatabase.getGroupByGid(db, groupId);
            }
            if (group != null && event.optString("to").equals(groupId)) {
                privateKey = group.getDisplayName();
            } else {
                privateKey = chatDatabase.getPrivateKey(db);
            }
            String text = decryptMessage(context, event.optString("data"), privateKey, event.optString("pub"), me);
            if (text == null) {
                Log.d(TAG, "undecryptable message " + event.optString("mid"));
                return;
            }
            JSONObject json = new JSONObject(text);
            String type = json.optString("messagetype", event.optString("type"));
            String gid = json.optString("gid", "");
            if (gid.equals("null")) {
                gid = "";
            }
            // Group notices (addadmin, removeadmin, deletemember) carry no gid in their body; the
            // group they were sent to is the event's own.
            if (gid.isEmpty() && group != null && event.optString("to").equals(groupId)) {
                gid = groupId;
            }
            String date = json.optString("date", event.optString("date"));
            GroupManager groupManager = ChatManager.getInstance().getMessageFactory();

            switch (type) {
                case "addmember":
                    // The push names the member it adds ("message"); a rejoin names none.
                    HashMap<String, String> members = new HashMap<>();
                    if (!json.optString("message").equals("rejoin")) {
                        members.put(json.optString("message"), "member");
                    }
                    groupManager.onMembersAdded(context, gid, json.optString("gpublic_key"), json.optString("gprivate_key"),
                            json.optString("gtitle"), json.optString("gcreate_user"), json.optString("gimage"),
                            json.optLong("gcreate_time"), "", members, date, from,
                            json.optString("message").equals("rejoin") ? "rejoin" : "addmember");
                    return;
                case "removeadmin":
                    groupManager.onRemoveAdminReceived(context, gid, json.optString("message"), from, date);
                    return;
                case "addadmin":
                    groupManager.onAddAdminReceived(context, gid, json.optString("message"), from, date);
                    return;
                case "deletemember":
                    groupManager.onDeleteMemberReceived(context, gid.isEmpty() ? groupId : gid, json.optString("message"), from, date);
                    return;
                case "deletemyself":
                    groupManager.onDeleteMyselfReceived(context, gid, from, from, date, json.optString("mid"));
                    return;
                case "call":
                    handleCall(context, json, event.optString("pub"), from, gid);
                    return;
            }
            // The callee's note of a missed call is an "audio" or "video" message without a file
            // (IncomingCallService.onCallEnded); it is kept as the missed-call note, as
            // ConversationMessagesHandler.sendCallMissedMessage names it.
            if ((type.equals("audio") || type.equals("video")) && !json.has("filename")) {
                type = "missed_" + type + "_call";
            }

            Message message = new Message();
            message.setId(json.optString("mid", event.optString("mid")));
            message.setSender(from);
            message.setRecipient(json.optString("to", event.optString("to")));
            message.setMimeType(json.optString("message"));
            message.setType(type);
            message.setSubject(json.optString("hash"));
            message.setTimestamp(Long.valueOf(date));
            message.setFileName(json.optString("rmid"));
            message.setThumbnailUrl(json.optString("fmid"));
            message.setLocation(gid.isEmpty() ? null : gid);
            message.setChannelType(gid.isEmpty() ? "direct" : "group");
            message.setConversationId(gid.isEmpty() ? from : gid);
            message.setSize(0);
            message.setUnread(true);
            message.setStatus(0L);
            message.setWidth(Integer.parseInt(json.optString("filepartcount", event.optString("filepartcount", "0"))));
            // A media message gets its files/files_details rows now (filethumb set), so the part
            // count is kept and the download has a row to fill.
            if (json.has("filename") || message.isMediaMessage()) {
                message.setCaption(json.optString("filethumb"));
                message.setDuration(Long.valueOf(json.optString("filesize", "0")));
                message.setUrl(json.optString("filename"));
                message.setPageCount(Integer.parseInt(json.optString("filenumberofpage", "0")));
            }
            // A location's map snapshot is kept as its image preview (files_details.imagepreview).
            if (json.has("imagepreview")) {
                message.setCaption("");
                message.setEncryptionKey(Base64.decode(json.optString("imagepreview"), Base64.DEFAULT));
            }
            User sender = ChatManager.getInstance().getMessageSender().findAccount(from);
            message.setSenderFullname(sender != null ? sender.getDisplayName() : from);

            Long localId = chatDatabase.addMessage(db, message);
            if (localId == null || localId <= 0) {
                // Already stored (the same event came as a push and from get_messages).
                return;
            }
            message.setLocalId(localId);
            if (json.has("tempto")) {
                chatDatabase.addTempForwardedMessageGroup(db, message.getId(), json.optString("tempto"),
                        json.optString("temp_gpublic_key"), json.optString("temp_gprivate_key"), json.optString("f_createdate"));
            }
            if (type.equals("image") || type.equals("video") || type.equals("audio")) {
                autoDownload(context, message);
            }

            ConversationMessagesHandler handler = (ConversationMessagesHandler) ChatManager.getInstance().getConversationMap().get(message.getConversationId());
            if (handler != null && handler.getMessageListener() != null) {
                handler.getMessageListener().onConversationChanged(message, source);
            }
            ChatManager.getInstance().getGroupHandler().sync();

            String openChat = ChatManager.getInstance().getGroupHandler().getCurrentConversationId();
            if (source.equals("from_notification") && !message.getConversationId().equals(openChat)) {
                Conversation conversation = ChatManager.getInstance().getGroupHandler().findConversation(message.getConversationId());
                String body = type.equals("text") ? message.getMimeType() : typeLabel(context, type);
                if (gid.isEmpty()) {
                    User account = sender != null ? sender : new UserAccount(from);
                    showDirectNotification(context, account, body, conversation, message.getId(), true, false);
                } else {
                    showGroupNotification(context, gid, group != null ? group.getName() : gid, message.getSenderFullname(), body,
                            null, conversation, message.getId(), true, false);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "event error " + e.getMessage());
        }
    }

    /** The words the chats tab (ConversationListAdapter) shows for a message type; other types keep their name. */
    private static String typeLabel(Context context, String type) {
        switch (type) {
            case "image": return context.getString(R.string.label_photo);
            case "audio": return context.getString(R.string.label_audio);
            case "video": return context.getString(R.string.label_video);
            case "pdf": return context.getString(R.string.label_pdf);
            case "txt": return context.getString(R.string.label_txt);
            case "contact": return context.getString(R.string.label_contact);
            case "location": return context.getString(R.string.label_location);
            case "doc": case "docx": case "xls": case "xlsx": case "xla": case "xlt": case "ppt": case "pptx": case "rtf":
                return context.getString(R.string.label_document);
            case "missed_audio_call": return "Cevapsız sesli arama";
            case "missed_video_call": return "Cevapsız görüntülü arama";
            default: return type;
        }
    }

    /**
     * Starts a received photo's, video's or voice message's download as its row's button does,
     * when the settings' media auto-download (autodownload) allows it on the network that is up:
     * "0" never, "1" on Wi-Fi only, "2" on Wi-Fi and mobile data.
     */
    private static void autoDownload(Context context, Message message) {
        String setting = ChatManager.getInstance().getContactsHandlerImpl().getSettings().getEnabled();
        String network = AbstractNetworkReceiver.getConnectionType(context);
        if (!(network.equals("wifi") && !setting.equals("0") || network.equals("mobile") && setting.equals("2"))) {
            return;
        }
        new FileDownloader(context, message, message.getType(), message.getWidth(), message.getId(), new FileDownloader.DownloadListener() {
            @Override
            public void onProgress(int i, int partCount) {
            }

            @Override
            public void onError(int errorCode, Exception e) {
                Log.d(TAG, "auto download error " + errorCode);
            }

            @Override
            public void onComplete(String alias, Message downloaded) {
            }
        }).execute(0);
    }

    /** Hands a changed message (ticks, deletion) to the open chat it belongs to. */
    private static void updateOpenMessage(Message stored, Long status, String source) {
        if (stored == null) {
            return;
        }
        String conversationId = StringUtils.isNotEmpty(stored.getLocation()) ? stored.getLocation() : stored.getConversationId();
        ConversationMessagesHandler handler = (ConversationMessagesHandler) ChatManager.getInstance().getConversationMap().get(conversationId);
        if (handler == null || handler.getMessageListener() == null) {
            return;
        }
        Message message = handler.getMessageById(stored.getId());
        if (message == null) {
            message = stored;
        }
        if (status != null) {
            message.setStatus(status);
        } else {
            message.setType(stored.getType());
            message.setMimeType(stored.getMimeType());
        }
        handler.getMessageListener().onConversationDeleted(message, source);
    }

    /**
     * A call message carries MeetingUtils.createCallInvitationJson: an invitation is logged as a
     * ringing call and starts the incoming call service; an answer goes to the call screens
     * through CallsHandler. The end-of-call message carries only the call's message id.
     */
    private static void handleCall(Context context, JSONObject json, String publicKey, String from, String gid) throws Exception {
        if (!json.optString("message").startsWith("{")) {
            ChatManager.getInstance().getContactHandler().endCall(json.optString("message"));
            return;
        }
        JSONObject call = new JSONObject(json.optString("message"));
        String roomName = call.optString("roomname");
        String callType = call.optString("calltype");
        switch (call.optString("callstatus")) {
            case "call_invitation":
                User caller = ChatManager.getInstance().getMessageSender().findAccount(from);
                if (caller == null) {
                    caller = new UserAccount(from);
                }
                // The answers to the call (reject, accept, quick reply, not answered) are
                // encrypted with the caller's public key, which the push carries.
                caller.setAlias(publicKey);
                // Listed while it rings; the incoming call screen, once open, updates this record.
                CallRecord ringing = new CallRecord();
                ringing.setCallId(from);
                ringing.setRoomName(roomName);
                ringing.setStartTime(Clock.currentTimeMillis());
                ringing.setEndTime(0L);
                ringing.setTransferData(0L);
                ringing.setCallerSide(0);
                ringing.setNewFlag(false);
                ringing.setCallType(callType);
                ringing.setCallStatus(4);
                ringing.setNote(json.optString("mid"));
                ChatManager.getInstance().getContactHandler().saveCallToDatabase(ringing);
                ChatManager.getInstance().getContactHandler().upsertCall(ringing);
                Intent intent = new Intent(context, IncomingCallService.class);
                intent.putExtra("BUNDLE_RECIPIENT", caller);
                intent.putExtra("roomName", roomName);
                intent.putExtra("callType", callType);
                intent.putExtra("channelType", gid.isEmpty() ? "direct" : "group");
                intent.putExtra("voipIdentifier", json.optString("mid"));
                ContextCompat.startForegroundService(context, intent);
                break;
            case "call_invitation_answer_accept":
                ChatManager.getInstance().getContactHandler().dispatchCallChanged(roomName, callType);
                break;
            case "call_invitation_answer_reject":
                ChatManager.getInstance().getContactHandler().dispatchCallStarted(roomName, callType, from);
                break;
            case "call_invitation_answer_not_answered":
                ChatManager.getInstance().getContactHandler().dispatchCallMissed(roomName, callType, from);
                break;
        }
    }

    /**
     * A peer typing in a direct chat: the open chat's presence handler shows it as its own poll
     * would, and the next isonline poll, which carries no typing, clears it.
     */
    private static void showTyping(String from, long date, String groupId) {
        PresenceHandler presence = groupId.isEmpty() ? ChatManager.getInstance().findPresenceHandler(from) : null;
        if (presence != null && presence.getConnection().getHandler() != null) {
            UserPresence typing = new UserPresence(date, 1);
            typing.setTyping(true);
            presence.getConnection().getHandler().onResult(typing);
        }
    }

    /**
     * A news push (title, description, newsid, shortid, indx, breaking, audio) is shown on the
     * news channels; it opens the news tab on that item, whose notification id is the news id's
     * hash (YildizTabActivity cancels it).
     */
    private static void showNewsNotification(Context context, JSONObject event) {
        String newsId = event.optString("newsid");
        Intent open = new Intent(context, YildizTabActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        open.putExtra("TAB_OPEN_ID", 1);
        open.putExtra("FROM_HABER_NOTIFICATION", "1");
        open.putExtra("FROM_HABER_TITLE_NOTIFICATION", event.optString("title"));
        open.putExtra("FROM_HABER_DESCRIPTION_NOTIFICATION", event.optString("description"));
        open.putExtra("FROM_HABER_NEWS_ID_NOTIFICATION", newsId);
        open.putExtra("FROM_HABER_SHORT_ID_NOTIFICATION", event.optString("shortid"));
        open.putExtra("FROM_HABER_INDX_NOTIFICATION", event.optString("indx"));
        open.putExtra("FROM_HABER_BREAKING_NOTIFICATION", event.optString("breaking"));
        open.putExtra("FROM_HABER_AUDIO_NOTIFICATION", event.optString("audio"));
        String channel = event.optString("breaking").equals("1") ? AppContext.breakingNewsChannelId : AppContext.newsChannelId;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setContentTitle(event.optString("title"))
                .setContentText(event.optString("description"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, newsId.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        try {
            NotificationManagerCompat.from(context).notify(newsId.hashCode(), builder.build());
        } catch (SecurityException e) {
            Log.d(TAG, "notification not allowed " + e.getMessage());
        }
    }

    public static void cancelNotification(int id) {
        NotificationManagerCompat.from(ChatManager.getInstance().getContext()).cancel(id);
    }

    public static void showDirectNotification(Context context, User sender, String text, Conversation conversation, String messageId, boolean alert, boolean fromMe) {
        Intent open = new Intent(context, MessageListActivity.class);
        open.putExtra("BUNDLE_RECIPIENT", sender);
        open.putExtra("BUNDLE_CHANNEL_TYPE", "direct");
        notify(context, sender.getEmail(), sender.getDisplayName(), fromMe ? "Siz: " + text : text, open, alert, AppContext.directMessageChannelId);
    }

    public static void showGroupNotification(Context context, String groupId, String title, String senderName, String text, String imageUrl, Conversation conversation, String messageId, boolean alert, boolean fromMe) {
        ChatGroup group = ChatManager.getInstance().getMessageFactory().getGroup(groupId);
        User recipient = new UserAccount(groupId);
        if (group != null) {
            recipient.setAlias(group.getTopic());
            recipient.setOccupation(group.getDisplayName());
            recipient.setDisplayName(group.getName());
        }
        Intent open = new Intent(context, MessageListActivity.class);
        open.putExtra("BUNDLE_RECIPIENT", recipient);
        open.putExtra("BUNDLE_CHANNEL_TYPE", "group");
        notify(context, groupId, title, senderName + ": " + text, open, alert, AppContext.groupMessageChannelId);
    }

    /**
     * One notification per conversation (id = conversation id's hash), with the reply and
     * mark-as-read actions that ReplyFromNotificationReceiver handles. The settings' notification
     * sound (notificationsound) picks the channel: "1" (Cihaz) the direct or group channel, with
     * the device's sound, "0" (Uygulama) the channel with the app's tone.
     */
    private static void notify(Context context, String to, String title, String text, Intent open, boolean alert, String deviceChannelId) {
        // A chat muted until a later time (MuteNotificationDialog) notifies on the silent channel
        // when its notifications stay shown, else not at all; a chat with a chosen tone
        // (SelectToneDialog) notifies on its own channel, which carries that tone.
        ChatSettings settings = ChatDatabase.getInstance(context).getChatSettingsByCid(
                ChatDatabase.getInstance(context).getWritableDatabase(ChatManager.getInstance().getLoggedUser().getPassword()), to);
        if (settings != null && settings.getSilent() != null && !"1".equals(settings.getShowNotification())) {
            return;
        }
        String channelId = "1".equals(ChatManager.getInstance().getContactsHandlerImpl().getSettings().getLastSeenVisibility())
                ? deviceChannelId : AppContext.defaultRingtoneChannelId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (settings != null && settings.getSilent() != null) {
                channelId = AppContext.silentMessageChannelId;
            } else if (settings != null && settings.getTone() != null) {
                for (NotificationChannel channel : manager.getNotificationChannels()) {
                    if (channel.getId().startsWith(to) && Uri.parse(settings.getTone()).equals(channel.getSound())) {
                        channelId = channel.getId();
                    }
                }
            }
        }
        int id = to.hashCode();
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        RemoteInput remoteInput = new RemoteInput.Builder("reply_from_notification").setLabel("Cevapla").build();
        NotificationCompat.Action reply = new NotificationCompat.Action.Builder(R.drawable.ic_notification_small, "Cevapla",
                PendingIntent.getBroadcast(context, id, actionIntent(context, "cevapla", to, id), flags))
                .addRemoteInput(remoteInput).build();
        NotificationCompat.Action markRead = new NotificationCompat.Action.Builder(R.drawable.ic_notification_small, "Okundu olarak işaretle",
                PendingIntent.getBroadcast(context, id + 1, actionIntent(context, "okundu_olarak_isaretle", to, id), flags)).build();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setOnlyAlertOnce(!alert)
                .setContentIntent(PendingIntent.getActivity(context, id, open, flags))
                .addAction(reply)
                .addAction(markRead);
        try {
            NotificationManagerCompat.from(context).notify(id, builder.build());
        } catch (SecurityException e) {
            Log.d(TAG, "notification not allowed " + e.getMessage());
        }
    }

    private static Intent actionIntent(Context context, String action, String to, int id) {
        Intent intent = new Intent(context, ReplyFromNotificationReceiver.class);
        intent.putExtra("action", action);
        intent.putExtra("to", to);
        intent.putExtra("uniqueID", id);
        return intent;
    }

    /** Opens an ECDH-encrypted text; null when the keys don't open it. */
    public static String decryptMessage(Context context, String data, String privateKey, String publicKey, User user) {
        try {
            return Crypto.ecdh.decrypt(privateKey, publicKey, data);
        } catch (Exception e) {
            Log.d(TAG, "decrypt error " + e.getMessage());
            return null;
        }
    }
}
