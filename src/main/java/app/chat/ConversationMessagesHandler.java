/*
 * Manages one conversation between a fixed sender and recipient: it builds outgoing messages,
 * stores them in the SQLCipher database opened with the sender's password, and keeps an in-memory
 * list sorted by local database id. A send goes through the same steps each time: fill a Message,
 * generate an md5 id, insert it and cache it, serialize it to JSON, encrypt it with ECDH using a
 * key chosen by channel type, then start an AsyncTask inner class that posts the form through
 * HttpClient with the session label. Response handlers change message status, replace or drop the
 * recipient's stored public key, refresh conversation summaries and report through
 * MessageListener. Incoming sync events arrive through the SyncEventAdapter built once by
 * connectChildEvents, which keeps unread counts and notifies the registered MessageSendCallbacks.
 * connectChildEvents has to run before any path that dereferences getMessageListener(), such as
 * clearConversation.
 */
package app.chat;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationMessagesHandler {
    private static final String LOG_TAG = ConversationMessagesHandler.class.getName();
    /**
     * The configuration label, read once when the handler is created and passed as the session
     * argument of every httpClient.sendPost made by the handler and by its task classes;
     * SendGroupRejoinTask reads its own copy the same way.
     */
    final String sessionId = Config.getInstance().getLabel();
    HttpClient httpClient;
    private android.content.Context context;
    /**
     * Cached messages of this conversation. sortMessages keeps them ascending by local id, so
     * index 0 holds the smallest id and the end holds the latest insert; getMessages hands out
     * this same list object.
     */
    private List<Message> messages = new ArrayList<Message>();
    private Connection syncService;
    /**
     * Orders messages by local id, highest first; sortMessages reverses the sorted list
     * afterwards, so the list ends up ascending.
     */
    private Comparator<Message> messageComparator;
    /**
     * Adapter returned by syncService.setConversation. It stays null until connectChildEvents
     * first runs, and several send, delete and clear paths dereference it through
     * getMessageListener().
     */
    private SyncEventAdapter messageListener;
    /**
     * Callbacks told about sync events; upsertListener keeps each one in the list at most once.
     */
    private List<MessageSendCallback> listeners;
    /**
     * The local user and the partner or group. The sender's password opens the database; the
     * recipient's alias and occupation carry key material and several send paths overwrite them in
     * place.
     */
    private User sender;
    private User recipient;

    /**
     * Binds the handler to one sender and recipient and creates its HttpClient and sync
     * connection. No database work happens here; the database is first opened when a send or clear
     * method runs.
     */
    public ConversationMessagesHandler(String accountId, User sender, User recipient, android.content.Context context) {
        this.context = context;
        httpClient = new HttpClient(context);
        listeners = new ArrayList<MessageSendCallback>();
        this.sender = sender;
        this.recipient = recipient;
        this.syncService = ConnectionFactory.getInstance(context).createGroupManager(sender, recipient);
        this.messageComparator = new Comparator<Message>() {
            @Override
            public int compare(Message message, Message t1) {
                return compareMessages(message, t1);
            }

            private int compareMessages(Message message, Message t1) {
                try {

                    // A null local id on either side makes this call throw, and the catch below
                    // then treats the pair as equal, so such a message keeps no fixed place in the
                    // sort.
                    return t1.getLocalId().compareTo(message.getLocalId());
                } catch (Exception e) {
                    Log.e(LOG_TAG, "ConversationMessagesHandler.sortMessagesInMemory: cannot compare messages timestamp", e);
                    return 0;
                }
            }
        };
    }

    /**
     * Writes the per-channel status row through addMessageStatus, with recipientUsername or the
     * derived channel type as channelType. Callers run it after setLocalId, so the message already
     * carries its local id.
     */
    private Long insertMessage(Message temporaryMessage, String channelType) {
        SQLiteDatabase wdb = ChatDatabase.getInstance(context).getWritableDatabase(sender.getPassword());
        return ChatDatabase.getInstance(context).addMessageStatus(wdb, temporaryMessage, channelType);
    }

    /**
     * Stores the message row and returns the Long that callers keep as the local id, which is the
     * value the in-memory comparator sorts by.
     */
    private Long insertMessageRecord(Message temporaryMessage) {
        SQLiteDatabase wdb = ChatDatabase.getInstance(context).getWritableDatabase(sender.getPassword());
        return ChatDatabase.getInstance(context).addMessage(wdb, temporaryMessage);
    }

    /**
     * Turns a message into the JSON payload that is then encrypted and sent. Returns null on a
     * JSONException.
     */
    private String buildMessageJson(Message message) {
        JSONObject jsonObject = new JSONObject();
        // nextInt(32) yields 0 to 31, so randomHex always gets an argument between 1 and 32; its
        // result goes out under "rand".
        String rand = StringUtils.randomHex(new Random().nextInt(32) + 1);

        try {
            // Accessors are mapped by position, not by name: mimeType carries the message text,
            // subject the hash, fileName the reply id, thumbnailUrl the forward id and location
            // the group id. org.json's put removes the key when the value is null, so a direct
            // message, whose location is null, has no "gid" key at all.
            jsonObject.put("mid", message.getId());
            jsonObject.put("to", message.getRecipient());
            jsonObject.put("from", message.getSender());
            jsonObject.put("message", message.getMimeType());
            jsonObject.put("messagetype", message.getType());
            jsonObject.put("hash", message.getSubject());

            // The timestamp goes in as a number here, while the group builders write it as a
            // string through toString().
            jsonObject.put("date", message.getTimestamp());
            jsonObject.put("rand", rand);

            // for reply message
            jsonObject.put("rmid", message.getFileName());
            // for forward message
            jsonObject.put("fmid", message.getThumbnailUrl());
            // for group messages
            jsonObject.put("gid", message.getLocation());
            // a location's map snapshot
            if ("location".equals(message.getType()) && message.getEncryptionKey() != null)
                jsonObject.put("imagepreview", Base64.encodeToString(message.getEncryptionKey(), Base64.NO_WRAP));

        } catch (JSONException e) {
            // The null returned on failure is passed straight to getEncryptedEcdhSecret as the
            // payload by every caller.
            Log.d("!!!", "createJSONString ERROR: " + e.getMessage());
            return null;
        }

        return jsonObject.toString();
    }

    /**
     * Builds the add-member payload: messagetype is fixed to "addmember", the recipient address
     * doubles as the message text, and the group's id, keys, title, image, owner and creation time
     * come from chatGroup, with getTopic filling gpublic_key and getDisplayName filling
     * gprivate_key.
     */
    private String buildGroupAddMemberJson(Map<String, Object> metadata, Message message, ChatGroup chatGroup) {
        JSONObject jsonObject = new JSONObject();
        // Clears the subject on the caller's own Message before it is read back as "hash", so hash
        // is always empty and the caller sees the change.
        message.setSubject("");
        String rand = StringUtils.randomHex(new Random().nextInt(32) + 1);

        try {
            jsonObject.put("mid", message.getId());
            jsonObject.put("to", message.getRecipient());
            jsonObject.put("from", message.getSender());
            jsonObject.put("message", message.getRecipient());
            jsonObject.put("messagetype", "addmember");
            jsonObject.put("hash", message.getSubject());
            jsonObject.put("date", message.getTimestamp().toString());
            jsonObject.put("rand", rand);

            jsonObject.put("gid", chatGroup.getGroupId());
            jsonObject.put("gpublic_key", chatGroup.getTopic());
            jsonObject.put("gprivate_key", chatGroup.getDisplayName());
            jsonObject.put("gtitle", chatGroup.getName());
            jsonObject.put("gimage", chatGroup.getIconUrl());
            jsonObject.put("gcreate_user", chatGroup.getOwner());
            // getCreatedOn() must be non-null: a NullPointerException from toString() is not a
            // JSONException and would leave this method uncaught.
            jsonObject.put("gcreate_time", chatGroup.getCreatedOn().toString());
            jsonObject.put("gdescription", "");
        } catch (JSONException e) {
            Log.d("!!!", "createJSONStringForGroupInfo ERROR: " + e.getMessage());
        }

        return jsonObject.toString();
    }

    /**
     * Same layout as the add-member payload, with the literal "rejoin" as message text. It is
     * static, so the only state it changes is the subject of the passed message.
     */
    private static String buildGroupRejoinJson(Map<String, Object> metadata, Message message, ChatGroup chatGroup) {
        JSONObject jsonObject = new JSONObject();
        message.setSubject("");
        String rand = StringUtils.randomHex(new Random().nextInt(32) + 1);

        try {
            jsonObject.put("mid", message.getId());
            jsonObject.put("to", message.getRecipient());
            jsonObject.put("from", message.getSender());
            jsonObject.put("message", "rejoin");
            jsonObject.put("messagetype", "addmember");
            jsonObject.put("hash", message.getSubject());
            jsonObject.put("date", message.getTimestamp().toString());
            jsonObject.put("rand", rand);

            jsonObject.put("gid", chatGroup.getGroupId());
            jsonObject.put("gpublic_key", chatGroup.getTopic());
            jsonObject.put("gprivate_key", chatGroup.getDisplayName());
            jsonObject.put("gtitle", chatGroup.getName());
            jsonObject.put("gimage", chatGroup.getIconUrl());
            jsonObject.put("gcreate_user", chatGroup.getOwner());
            jsonObject.put("gcreate_time", chatGroup.getCreatedOn().toString());
            jsonObject.put("gdescription", "");
        } catch (JSONException e) {
            Log.d("!!!", "createJSONStringForGroupInfo ERROR: " + e.getMessage());
        }

        return jsonObject.toString();
    }

    /**
     * Builds the forward payload: the message's own fields plus file details, with "tempto", the
     * temp_ key fields and "f_createdate" taken from the NotificationContent. Counts and sizes are
     * turned into strings by appending "", so a duration of 2048 goes out as "2048".
     */
    private String buildForwardJson(Map<String, Object> metadata, Message message, NotificationContent forwardedMessageFile) {
        JSONObject jsonObject = new JSONObject();
        String rand = StringUtils.randomHex(new Random().nextInt(32) + 1);

        try {
            jsonObject.put("mid", message.getId());
            jsonObject.put("to", message.getRecipient());
            jsonObject.put("tempto", forwardedMessageFile.getSubtitle());
            jsonObject.put("from", message.getSender());

            jsonObject.put("message", message.getMimeType());

            jsonObject.put("messagetype", message.getType());

            jsonObject.put("hash", message.getSubject());
            jsonObject.put("date", message.getTimestamp());
            jsonObject.put("rand", rand);

            // The file fields read the accessors that sendForwardedFileMessage fills from
            // metadata: caption holds blurred_base64, duration filesize, url filename, width
            // partcount, and retryCount the optional is_downloaded value.
            jsonObject.put("filethumb", message.getCaption());
            jsonObject.put("filesize", message.getDuration() + "");
            jsonObject.put("filename", message.getUrl());
            jsonObject.put("filepartcount", message.getWidth() + "");

            jsonObject.put("rmid", message.getFileName());
            jsonObject.put("fmid", message.getThumbnailUrl());

            jsonObject.put("filenumberofpage", message.getPageCount() + "");

            // group:
            jsonObject.put("gid", message.getLocation());
            //forward group
            jsonObject.put("temp_gpublic_key", forwardedMessageFile.getBody());
            jsonObject.put("temp_gprivate_key", forwardedMessageFile.getFooter());

            //temp_message
            jsonObject.put("is_downloaded", message.getRetryCount());
            jsonObject.put("f_createdate", forwardedMessageFile.getTag());

        } catch (JSONException e) {
            Log.d("!!!", "createJSONStringForGroupInfo ERROR: " + e.getMessage());
        }

        return jsonObject.toString();
    }

    /**
     * Starts a SendGroupRejoinTask for an already encrypted payload. Like every execute helper
     * here it passes an empty User[]: the raw AsyncTask hands that same array to doInBackground,
     * whose cast to User[] would fail if execute were called with no arguments, because Java would
     * then build an Object[].
     */
    private void executeGroupRejoinTask(String data, Message message, MessageListener callback) {
        SendGroupRejoinTask sendGroupInfoTask = new SendGroupRejoinTask(data, message, sender, recipient, callback);
        sendGroupInfoTask.execute(new User[0]);
    }

    /**
     * Posts an encrypted forward payload directly, without an AsyncTask. Only on status "200" does
     * it update the message, the conversation summary, the temp-forward table and the listener.
     * forwardMessage and sendForwardedFileMessage call it, both with type
     * "forwarded_temp_message".
     */
    private void sendImageMessageToOtherPhone(String data, String name, final Message message, String type,
                                              final NotificationContent file, final MessageListener listener) {
        System.currentTimeMillis();
        ResponseCallback resultCallback = new ResponseCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.d("!!!", "sendImageMessageToOtherPhone SUCCESS " + result);
                JSONObject responseJSON;
                try {
                    responseJSON = new JSONObject(result);
                    String statusStr = responseJSON.getString("status");

                    // Any status other than "200" is logged and ends here, so none of the
                    // conversation, database or listener updates below run.
                    if (!statusStr.equals("200")) {
                        Log.d("!!!", responseJSON + "");
                        return;
                    } else {
                        Log.d("!!!", "sendImageMessageToOtherPhone SUCCESS: KEY GÜNCEL");
                        Log.d("!!!", responseJSON + "");
                        // get expires date from server response
                        String expiresAtStr = responseJSON.getString("date");
                        // set expires date to message
                        message.setExpiresAt(Long.valueOf(expiresAtStr));

                        // update status on memory
                        message.setStatus(100L);

                        // uploadFile runs after expiresAt and status are set, so the synced copy
                        // carries both. A "date" that Long.valueOf cannot parse throws into the
                        // generic catch before this line and skips every later update.
                        syncService.uploadFile(sender, message, null);
                    }

                    // The conversation is looked up by the message's recipient. When found, its
                    // summary text, priority and status are changed and passed to the
                    // conversations listener's onMessageDeleted, the call other paths in this
                    // class also make after changing a conversation.
                    Conversation conversation = ChatManager.getInstance().getGroupHandler().getConversation(message.getRecipient());
                    if (conversation != null) {
                        // update last message text on memory
                        conversation.setLastMessageText(message.getMimeType());
                        conversation.setPriority(1);
                        // update status on memory
                        conversation.setStatus(100L);

                        ChatManager.getInstance().getGroupHandler().getConversationsListener().onMessageDeleted(conversation, "from_send_message_to_other_phone");
                    }

                    // Sends the updated message through this handler's sync adapter; its
                    // onConversationDeleted replaces the cached copy and calls each callback's
                    // onSendFailure.
                    if (getMessageListener() != null) {
                        getMessageListener().onConversationDeleted(message, "from_send_message_to_other_phone");
                    }

                    // Records the forward's subtitle, body, footer and tag under the message id,
                    // in a database opened with the sender's password.
                    SQLiteDatabase sqldb = ChatDatabase.getInstance(context).getWritableDatabase(sender.getPassword());
                    ChatDatabase.getInstance(context).addTempForwardedMessageGroup(sqldb, message.getId(), file.getSubtitle(),
                            file.getBody(), file.getFooter(), file.getTag());

                    if (listener != null) {
                        listener.onMessageDelivered(message, null);
                    }

                } catch (JSONException e) {
                    Log.d("!!!", "sendImageMessageToOtherPhone JSON_PARSE HATASI " + e.getMessage());
                } catch (Exception e) {
                    Log.d("!!!", "sendImageMessageToOtherPhone ERROR " + e.getMessage());
                }

            }

            @Override
            public void onError(Exception error) {
                Log.d("!!!", "sendImageMessageToOtherPhone ERROR " + error.getMessage());
            }
        };

        // Form fields shared by every send: eposta is the sender's address, clientid and token
        // come from the sender's first- and last-name accessors, and data carries the encrypted
        // payload, which is null if encryption failed.
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("task", "send_message");
        dataMap.put("eposta", sender.getEmailAddress());
        dataMap.put("clientid", sender.getFirstName());
        dataMap.put("token", sender.getLastName());
        dataMap.put("to", recipient.getEmailAddress());
        dataMap.put("type", type);
        dataMap.put("data", data);
        dataMap.put("mid", message.getId());
        // filepartcount is added as the int width rather than as a string, unlike the string sizes
        // inside the JSON payload.
        dataMap.put("filepartcount", message.getWidth());
        dataMap.put("date", message.getTimestamp().toString());
        httpClient.sendPost(resultCallback, this.sessionId, dataMap);

    }

    /**
     * Starts the main send task. Its response handler marks success, stores a new recipient key
     * and resends, or drops a rejected key.
     */
    private void executeSendMessagesTask(String data, Message message, MessageListener callback) {
        SendMessagesTask sendMessagesTask = new SendMessagesTask(data, message, sender, recipient, callback);
        sendMessagesTask.execute(new User[0]);
    }

    /**
     * Starts the retry variant, used by sendNewChatMessage for messages reloaded from the
     * database.
     */
    private void executeRetrySendMessagesTask(String data, Message message, MessageListener callback) {
        RetrySendMessagesTask sendMessagesTask = new RetrySendMessagesTask(data, message, sender, recipient, callback);
        sendMessagesTask.execute(new User[0]);
    }

    /**
     * Starts an "endcall" request. The uid is whatever the caller passes; sendInvitationMessage
     * passes its sdp argument.
     */
    private void executeHangUpTask(String uid, MessageListener callback) {
        SendHangUpTask sendHangUpTask = new SendHangUpTask(uid, sender, recipient, callback);
        sendHangUpTask.execute(new User[0]);
    }

    /**
     * Starts the call-message task, whose key-change path resends through sendExistingMessage
     * instead of sendNewChatMessage.
     */
    private void executeCallMessagesTask(String data, Message message, MessageListener callback) {
        SendCallMessagesTask sendCallMessagesTask = new SendCallMessagesTask(data, message, sender, recipient, callback);
        sendCallMessagesTask.execute(new User[0]);
    }

    /**
     * Starts the delete-for-all task for a list of message ids; no payload is encrypted for it.
     */
    private void executeDeleteMessagesTask(List messageIds, MessageListener callback) {
        SendDeleteMessagesTask sendDeleteMessagesTask = new SendDeleteMessagesTask(messageIds, sender, recipient, callback);
        sendDeleteMessagesTask.execute(new User[0]);
    }

    /**
     * Starts the group-info task used by sendGroupAddMemberMessage.
     */
    private void executeGroupInfoTask(String data, Message message, MessageListener callback) {
        SendGroupInfoTask sendGroupInfoTask = new SendGroupInfoTask(data, message, sender, recipient, callback);
        sendGroupInfoTask.execute(new User[0]);
    }

    /**
     * Encrypts the JSON payload, passed as the third argument, with the chosen local key and the
     * other side's public hex key. A null key, a null result or any exception in the call all end
     * in a logged null return, and callers send that null as the request data.
     */
    private static String getEncryptedEcdhSecret(String sharedSecretKey, String otherSidePublicHexKey,
                                                 String pass) {
        String encryptedEcdh;
        try {
            if (sharedSecretKey == null) {
                throw new Exception("veri tabanı hatasi");
            }

            encryptedEcdh = Crypto.ecdh.encrypt(sharedSecretKey, otherSidePublicHexKey, pass);
            Log.d("!!!", "!!!!!!!! SHARED SECRET generated");
            if (encryptedEcdh == null) {
                throw new Exception("ECDH secret is not generated");
            }
        } catch (Exception e) {
            Log.d("!!!", "getEncryptedECDH HATASI " + e.getMessage());
            return null;
        }

        return encryptedEcdh;
    }

    /**
     * Full send path for a text-like message: build it, give it a random id, store it, cache it,
     * serialize and encrypt it, then start SendMessagesTask. The listener's onMessageError is
     * called with the pending message right after the task starts, before any response arrives.
     */
    public void sendTextMessage(User recipient, String recipientUsername, String messageType, String text,
                                Map<String, Object> metadata, MessageListener listener) {

        Message temporaryMessage = new Message();
        temporaryMessage.setSender(sender.getEmail());
        temporaryMessage.setSenderFullname(sender.getDisplayName());
        temporaryMessage.setRecipient(recipient.getEmail());
        temporaryMessage.setRecipientFullname(recipient.getDisplayName());
        // Every new outgoing message starts at status 0; a "200" response moves it to 100, and a
        // transport failure in SendMessagesTask moves it to -100.
        temporaryMessage.setStatus(0L);

        temporaryMessage.setMimeType(text);

        // set messagetype
        temporaryMessage.setType(messageType);
        // reply eklemek için
        String rmid = (String) metadata.get("replyid");
        // Reply and forward ids travel in fileName and thumbnailUrl; each is set to "" when
        // isNotEmpty rejects the metadata value.
        boolean isReply = StringUtils.isNotEmpty(rmid);
        temporaryMessage.setFileName(isReply ? rmid : "");
        String fmid = (String) metadata.get("forwardid");
        boolean isForward = StringUtils.isNotEmpty(fmid);
        temporaryMessage.setThumbnailUrl(isForward ? fmid : "");

        // On a new Message this keeps its current location for groups and clears it otherwise; the
        // group's id is filled in further down, after the id is generated.
        temporaryMessage.setLocation(recipientUsername.equals("group") ? temporaryMessage.getLocation() : null);

        temporaryMessage.setChannelType(recipientUsername);

        // Read once and used both as the message timestamp and as part of the id seed.
        Long tempExpTime = DateHelper.currentTimeMillis();
        Log.d("!!!", "GMT DATE: " + tempExpTime);
        temporaryMessage.setTimestamp(tempExpTime);
        temporaryMessage.setMetadata(metadata);

        Log.d(LOG_TAG, "sendTextMessage." + "message: " + temporaryMessage.toString());
        // The id is the md5 of a random int, the sender's email and the timestamp joined as one
        // string, so two sends in the same millisecond differ unless the random ints collide.
        String messageId = Crypto.md5(String.valueOf(new Random().nextInt()) + sender.getEmail() + tempExpTime);
        temporaryMessage.setSize(1);
        // add messagedId to message
        Log.d(LOG_TAG, "Generated messagedId with value : " + messageId);
        temporaryMessage.setId(messageId);
        // For groups the recipient's email holds the group id; it becomes location, which
        // buildMessageJson sends as "gid".
        if (recipientUsername.equals("group")) {
            temporaryMessage.setLocation(recipient.getEmail());
        }
        // insert message to database
        Long localId = insertMessageRecord(temporaryMessage);
        // add localId to message
        temporaryMessage.setLocalId(localId);
        // Order matters: the local id is set before the status row is written and before
        // saveOrUpdateMessageInMemory, whose sort compares local ids.
        insertMessage(temporaryMessage, recipientUsername);
        // add message to memory
        saveOrUpdateMessageInMemory(temporaryMessage);

        // Serialized after the group location is set, so the payload carries "gid" for group
        // messages.
        String data = buildMessageJson(temporaryMessage);
        SQLiteDatabase wdb = ChatDatabase.getInstance(context).getWritableDatabase(sender.getPassword());

        String sharedSecretKey = "";
        // Key choice shared by most senders: for a group with ChatGroup.enabled, the local private
        // key from the database; for a group otherwise, this.recipient's occupation; for a direct
        // chat, the local private key.
        if (recipientUsername.equals("group")) {
            sharedSecretKey = ChatGroup.enabled ?
                    ChatDatabase.getInstance(context).getPrivateKey(wdb) :
                    this.recipient.getOccupation();
        } else {
            sharedSecretKey = ChatDatabase.getInstance(context).getPrivateKey(wdb);
        }

        // Uses the recipient parameter's alias as the public key, while the key choice above reads
        // this.recipient; the two objects need not be the same.
        String encryptedEcdh = getEncryptedEcdhSecret(sharedSecretKey, recipient.getAlias(), data);
        executeSendMessagesTask(encryptedEcdh, temporaryMessage, listener);

        // Called with a null second argument right after the task is queued; the log text marks
        // this call as the before-send notice.
        if (listener != null) {
            Log.d(LOG_TAG, "onBeforeMessageSent called with message : " + temporaryMessage);
            listener.onMessageError(temporaryMessage, null);
        }

    }

    /**
     * Announces a new group member. The message record is stored, but no status row is written and
     * nothing is cached in memory. It is serialized with buildGroupAddMemberJson, encrypted with
     * the local private key and the recipient parameter's alias, and sent by SendGroupInfoTask.
     */
    public void sendGroupAddMemberMessage(User recipient, String messageType, ChatGroup chatGroup, String recipientUsername, Map<String, Object> metadata, MessageListener listener) {

        Message temporaryMessage = new Message();
        temporaryMessage.setSender(sender.getEmail());
        temporaryMessage.setSenderFullname(sender.getDisplayName());
        temporaryMessage.setRecipient(recipient.getEmail());
        temporaryMessage.setRecipientFullname(recipient.getDisplayName());
        temporaryMessage.setStatus(0L);

        temporaryMessage.setType(messageType);
        // mime type is used as message text
        temporaryMessage.setMimeType(recipient.getEmail());

        Long tempExpTime = DateHelper.currentTimeMillis();
        String messageId = Crypto.md5(String.valueOf(new Random().nextInt()) + sender.getEmail() + tempExpTime);

        temporaryMessage.setTimestamp(tempExpTime);

        temporaryMessage.setId(messageId);
        temporaryMessage.setSize(1);
        temporaryMessage.setConversationId(temporaryMessage.getRecipient());
        temporaryMessage.setChannelType(recipientUsername);
        temporaryMessage.setLocation(chatGroup.getGroupId());
        // Inserted before buildGroupAddMemberJson clears the subject, so the stored row is written
        // before that change.
        temporaryMessage.setLocalId(insertMessageRecord(temporaryMessage));

        String data = buildGroupAddMemberJson(metadata, temporaryMessage, chatGroup);

        SQLiteDatabase wdb = ChatDatabase.getInstance(context).getWritableDatabase(sender.getPassword());
        String sharedSecretKey = ChatDatabase.getInstance(context).getPrivateKey(wdb);

        String encryptedEcdh = getEncryptedEcdhSecret(sharedSecretKey, recipient.getAlias(), data);
        executeGroupInfoTask(encryptedEcdh, temporaryMessage, listener);

        if (listener != null) {
            listener.onMessageError(temporaryMessage, null);
        }

    }

    /**
     * Prepares a file message from caller metadata, stores it in both tables and caches it, then
     * returns it without starting any network request. Recipient address and name come from
     * this.recipient, not from the parameter.
     */
    public Message sendImageMessage(User recipient, String messageType, byte[] thumbnail, String mimeType, String recipientUsername,
                                    Map<String, Object> metadata, MessageListener listener) {
        Message temporaryMessage = new Message();
        temporaryMessage.setSender(sender.getEmail());
        temporaryMessage.setSenderFullname(sender.getDisplayName());
        temporaryMessage.setRecipient(this.recipient.getEmail());
        temporaryMessage.setRecipientFullname(this.recipient.getDisplayName());
        temporaryMessage.setStatus(0L);
        temporaryMessage.setMimeType(mimeType);
        temporaryMessage.setThumbnail(thumbnail);

        temporaryMessage.setType(messageType);

        String rmid = (String) metadata.get("replyid");
        boolean isReply = StringUtils.isNotEmpty(rmid);
        temporaryMessage.setFileName(isReply ? rmid : "");
        String fmid = (String) metadata.get("forwardid");
        boolean isForward = StringUtils.isNotEmpty(fmid);
        temporaryMessage.setThumbnailUrl(isForward ? fmid : "");

        temporaryMessage.setLocation(recipientUsername.equals("group") ? temporaryMessage.getLocation() : null);

        temporaryMessage.setChannelType(recipientUsername);
        temporaryMessage.setMetadata(metadata);

        Log.d(LOG_TAG, "sendTextMessage." + "message: " + temporaryMessage.toString());
        temporaryMessage.setSize(1);
        // Metadata must hold filepartitionsize, partcount, number_of_pages and file_id as Integer,
        // and timestamp and filesize as Long. A missing key fails unboxing with a
        // NullPointerException, and a wrong boxed type fails with a ClassCastException; neither is
        // caught here.
        int width = (int) metadata.get("filepartitionsize");
        int partCount = (int) metadata.get("partcount");
        String resumeFileId = (String) metadata.get("filename");
        int numberOfPages = (int) metadata.get("number_of_pages");

        // mid and timestamp come from the caller, so the stored id and time match what the caller
        // computed; only an id rejected by isNotEmpty is replaced below.
        String messageId = (String) metadata.get("mid");
        long tempExpTime = (long) metadata.get("timestamp");
        byte[] encKeyValue = (byte[]) metadata.get("imagepreview");
        String iv = (String) metadata.get("filepath");
        String hash = (String) metadata.get("hash");
        int flags = (int) metadata.get("file_id");

        temporaryMessage.setCaption((String) metadata.get("blurred_base64"));

        temporaryMessage.setDuration((long) metadata.get("filesize"));
        temporaryMessage.setWidth((int) metadata.get("partcount"));
        // Height holds the partition size and width holds the part count, matching what
        // buildForwardJson later reads as filepartcount.
        temporaryMessage.setHeight(width);
        temporaryMessage.setUrl(resumeFileId);
        temporaryMessage.setPageCount(numberOfPages);
        temporaryMessage.setTimestamp(tempExpTime);
        temporaryMessage.setEncryptionKey(encKeyValue);
        temporaryMessage.setIv(iv);
        temporaryMessage.setSubject(hash);
        temporaryMessage.setFlags(flags);

        Log.d(LOG_TAG, "Generated messagedId with value : " + messageId);
        temporaryMessage.setId(messageId);

        // An id rejected by isNotEmpty is replaced with md5(random int + sender email + the
        // caller's timestamp), the same scheme as the other senders.
        if (!StringUtils.isNotEmpty(messageId)) {
            String messageid = Crypto.md5(String.valueOf(new Random().nextInt()) + sender.getEmail() + tempExpTime);
            temporaryMessage.setId(messageid);
        }

        if (recipientUsername.equals("group")) {
            temporaryMessage.setLocation(recipient.getEmail());
        }

        Long localId = insertMessageRecord(temporaryMessage);
        temporaryMessage.setLocalId(localId);

        insertMessage(temporaryMessage, recipientUsername);
        // The thumbnail stays in the database rows written above but is removed from the in-memory
        // copy unless the type is text or image.
        if (!messageType.equals("text") && !messageType.equals("image")) {
            temporaryMessage.setThumbnail((byte[]) null);
        }
        saveOrUpdateMessageInMemory(temporaryMessage);

        if (listener != null) {
            listener.onMessageError(temporaryMessage, null);
        }

        // The returned object is the same instance now held in the messages list, so later changes
        // to it show in the cache.
        return temporaryMessage;

    }

    /**
     * Sends an existing message as a forward: builds the forward payload, copies the given
     * recipient's public key onto this.recipient when it differs, picks the key as elsewhere and
     * posts through sendImageMessageToOtherPhone. Nothing is written locally unless that request
     * returns "200".
     */
    public void forwardMessage(Message temporaryMessage,
                               NotificationContent temporaryForwardedMessage,
                               Map<String, Object> metadata,
                               User recipient, String recipientUsername, MessageListener listener) {

        String data = buildForwardJson(metadata, temporaryMessage, temporaryForwardedMessage);

        // Keeps this.recipient's alias in line with the passed recipient, because the encryption
        // call below reads this.recipient.
        if (!recipient.getAlias().equals(this.recipient.getAlias())) {
            this.recipient.setAlias(recipient.getAlias());
        }

        // A readable database is enough here because only the private key is read.
        SQLiteDatabase rdb = ChatDatabase.getInstance(context).getReadableDatabase(sender.getPassword());
        String sharedSecretKey = "";
        if (recipientUsername.equals("group")) {
            sharedSecretKey = ChatGroup.enabled ?
                    ChatDatabase.getInstance(context).getPrivateKey(rdb) :
                    this.recipient.getOccupation();
        } else {
            sharedSecretKey = ChatDatabase.getInstance(context).getPrivateKey(rdb);
        }

        String encryptedEcdh = getEncryptedEcdhSecret(sharedSecretKey, this.recipient.getAlias(), data);
        sendImageMessageToOtherPhone(encryptedEcdh, null, temporaryMessage, "forwarded_temp_message", temporaryForwardedMessage, listener);

    }

    /**
     * Only starts an endcall request, with the sdp argument as uid. No Message is built, and the
     * listener receives null for both arguments.
     */
    public void sendInvitationMessage(User recipient, String messageType, String sdp, String recipientUsername,
                                      Map<String, Object> metadata, MessageListener listener) {

        Log.v(LOG_TAG, "sendInviationMessage called");
        executeHangUpTask(sdp, listener);

        if (listener != null) {
            Log.d(LOG_TAG, "onBeforeMessageSent called with message : ");
            listener.onMessageError(null, null);
        }

    }

    /**
     * Builds a call-related message like sendTextMessage, but never stores or caches it. It is
     * sent with SendCallMessagesTask, whose key-change path resends through sendExistingMessage.
     */
    public void sendInvitationTextMessage(User recipient, String messageType, String text, String recipientUsername,
                                          Map<String, Object> metadata, MessageListener listener) {

        Log.v(LOG_TAG, "sendInviationMessage called");

        Message temporaryMessage = new Message();
        temporaryMessage.setSender(sender.getEmail());
        temporaryMessage.setSenderFullname(sender.getDisplayName());
        temporaryMessage.setRecipient(recipient.getEmail());
        temporaryMessage.setRecipientFullname(recipient.getDisplayName());
        temporaryMessage.setStatus(0L);

        temporaryMessage.setMimeType(text);

        // set messagetype
        temporaryMessage.setType(messageType);
        // reply eklemek için
        String rmid = (String) metadata.get("replyid");
        boolean isReply = StringUtils.isNotEmpty(rmid);
        temporaryMessage.setFileName(isReply ? rmid : "");
        String fmid = (String) metadata.get("forwardid");
        boolean isForward = StringUtils.isNotEmpty(fmid);
        temporaryMessage.setThumbnailUrl(isForward ? fmid : "");

        temporaryMessage.setLocation(recipientUsername.equals("group") ? temporaryMessage.getLocation() : null);

        temporaryMessage.setChannelType(recipientUsername);

        Long tempExpTime = DateHelper.currentTimeMillis();
        Log.d("!!!", "GMT DATE: " + tempExpTime);
        temporaryMessage.setTimestamp(tempExpTime);
        temporaryMessage.setMetadata(metadata);

        Log.d(LOG_TAG, "sendTextMessage." + "message: " + temporaryMessage.toString());
        // A "__mid" value accepted by isNotEmpty becomes the id; otherwise one is generated the
        // usual way from a random int, the email and the timestamp.
        String messageId = (String) metadata.get("__mid");
        if (!StringUtils.isNotEmpty(messageId)) {

            messageId = Crypto.md5(String.valueOf(new Random().nextInt()) + sender.getEmail() + tempExpTime);
        }

        temporaryMessage.setSize(1);
        // add messagedId to message
        Log.d(LOG_TAG, "Generated messagedId with value : " + messageId);
        temporaryMessage.setId(messageId);
        if (recipientUsername.equals("group")) {
            temporaryMessage.setLocation(recipient.getEmail());
        }

        String data = buildMessageJson(temporaryMessage);
        SQLiteDatabase wdb = ChatDatabase.getInstance(context).getWritableDatabase(sender.getPassword());

        String sharedSecretKey = "";
        if (recipientUsername.equals("group")) {
            sharedSecretKey = ChatGroup.enabled ?
                    ChatDatabase.getInstance(context).getPrivateKey(wdb) :
                    this.recipient.getOccupation();
        } else {
            sharedSecretKey = ChatDatabase.getInstance(context).getPrivateKey(wdb);
        }

        // Encrypts for this.recipient's alias, unlike sendTextMessage, which reads the
        // parameter's.
        String encryptedEcdh = getEncryptedEcdhSecret(sharedSecretKey, this.recipient.getAlias(), data);
        executeCallMessagesTask(encryptedEcdh, temporaryMessage, listener);

        if (listener != null) {
            Log.d(LOG_TAG, "onBeforeMessageSent called with message : " + temporaryMessage);
            listener.onMessageError(temporaryMessage, null);
        }

    }

    /**
     * Records a missed-call entry locally only: it is stored, cached and reported to the listener,
     * and no network request is made.
     */
    public void sendCallMissedMessage(User recipient, String messageType, String text, String recipientUsername,
                                      Map<String, Object> metadata, MessageListener listener) {

        Log.v(LOG_TAG, "sendTextMessage called");

        Message temporaryMessage = new Message();
        temporaryMessage.setSender(sender.getEmail());
        temporaryMessage.setSenderFullname(sender.getDisplayName());
        temporaryMessage.setRecipient(recipient.getEmail());
        temporaryMessage.setRecipientFullname(recipient.getDisplayName());
        temporaryMessage.setStatus(0L);
        // add bodyText (simple text) for stored message
        temporaryMessage.setMimeType(text);

        // set messagetype
        if (messageType.equals("audio")) {
            // "audio" maps to missed_audio_call and "video" to missed_video_call; any other
            // messageType leaves the type unset.
            temporaryMessage.setType("missed_audio_call");
        } else if (messageType.equals("video")) {
            temporaryMessage.setType("missed_video_call");
        }

        temporaryMessage.setLocation(recipientUsername.equals("group") ? temporaryMessage.getLocation() : null);

        temporaryMessage.setChannelType(recipientUsername);

        // Marked unread, unlike the other locally built messages, so the sync and UI paths that
        // read the flag see it as unread.
        temporaryMessage.setUnread(true);

        Long tempExpTime = DateHelper.currentTimeMillis();
        Log.d("!!!", "GMT DATE: " + tempExpTime);
        temporaryMessage.setTimestamp(tempExpTime);

        temporaryMessage.setMetadata(metadata);

        Log.d(LOG_TAG, "sendTextMessage." + "message: " + temporaryMessage.toString());
        String messageId = Crypto.md5(String.valueOf(new Random().nextInt()) + sender.getEmail() + tempExpTime);
        temporaryMessage.setSize(1);
        // add messagedId to message
        Log.d(LOG_TAG, "Generated messagedId with value : " + messageId);
        temporaryMessage.setId(messageId);
        if (recipientUsername.equals("group")) {
            temporaryMessage.setLocation(recipient.getEmail());
        }
        // insert message to database
        Long localId = insertMessageRecord(temporaryMessage);
        // add localId to message
        temporaryMessage.setLocalId(localId);
        // add message to memory
        saveOrUpdateMessageInMemory(temporaryMessage);

        // Only the message record is stored, with no status row, before this listener call.
        if (listener != null) {
            Log.d(LOG_TAG, "onBeforeMessageSent called with message : " + temporaryMessage);
            listener.onMessageError(temporaryMessage, null);
        }

    }

    /**
     * Sends an already built message again with SendMessagesTask, without storing it again. For
     * groups it reloads the group keys from the database when either the chosen key or
     * this.recipient's alias is empty.
     */
    public void resendMessage(User recipient, Message temporaryMessage, String recipientUsername,
                              MessageListener listener) {

        Log.v(LOG_TAG, "sendTextMessage called");

        String data = buildMessageJson(temporaryMessage);
        SQLiteDatabase wdb = ChatDatabase.getInstance(context).getWritableDatabase(sender.getPassword());
        String sharedSecretKey;
        if (recipientUsername.equals("group")) {
            sharedSecretKey = ChatGroup.enabled ?
                    ChatDatabase.getInstance(context).getPrivateKey(wdb) :
                    this.recipient.getOccupation();

            // reload the group keys when one of them is missing
            if (!StringUtils.isNotEmpty(sharedSecretKey) || !StringUtils.isNotEmpty(this.recipient.getAlias())) {
                // Index 0 becomes the alias used as the other side's public key, and index 1 the
                // occupation used as the local key. After a reload, occupation is used even when
                // ChatGroup.enabled had picked the private key: with the flag enabled, the private
                // key present and the alias empty, both are reloaded and the key becomes
                // groupKeys[1].
                String[] groupKeys = ChatDatabase.getInstance(context).getGroupKeys(wdb, recipient.getEmail());
                this.recipient.setAlias(groupKeys[0]);
                this.recipient.setOccupation(groupKeys[1]);

                sharedSecretKey = this.recipient.getOccupation();
            }
        } else {
            sharedSecretKey = ChatDatabase.getInstance(context).getPrivateKey(wdb);
        }

        String encryptedEcdh = getEncryptedEcdhSecret(sharedSecretKey, this.recipient.getAlias(), data);
        executeSendMessagesTask(encryptedEcdh, temporaryMessage, listener);

        if (listener != null) {
            Log.d(LOG_TAG, "onBeforeMessageSent called with message : " + temporaryMessage);
            listener.onMessageError(temporaryMessage, null);
        }
    }

    /**
     * Sends a message that carries an image preview. The imagepreview bytes go into encryptionKey,
     * which buildMessageJson base64-encodes only when the type is "location". Apart from that it
     * follows sendTextMessage, with the group-key reload of resendMessage.
     */
    public void sendPreviewMessage(User recipient, String messageType, String mimeType, String recipientUsername,
                                   Map<String, Object> metadata, MessageListener listener) {

        Log.v(LOG_TAG, "sendTextMessage called");

        Message temporaryMessage;
        temporaryMessage = new Message();
        temporaryMessage.setSender(sender.getEmail());
        temporaryMessage.setSenderFullname(sender.getDisplayName());
        temporaryMessage.setRecipient(recipient.getEmail());
        temporaryMessage.setRecipientFullname(recipient.getDisplayName());
        temporaryMessage.setStatus(0L);

        // set messagetype
        temporaryMessage.setType(messageType);

        temporaryMessage.setMimeType(mimeType);

        String replyMessageId = (String) metadata.get("replyid");
        boolean isReply = StringUtils.isNotEmpty(replyMessageId);
        temporaryMessage.setFileName(isReply ? replyMessageId : "");
        String forwardedMessageId = (String) metadata.get("forwardid");
        boolean isForward = StringUtils.isNotEmpty(forwardedMessageId);
        temporaryMessage.setThumbnailUrl(isForward ? forwardedMessageId : "");

        temporaryMessage.setLocation(recipientUsername.equals("group") ? temporaryMessage.getLocation() : null);

        temporaryMessage.setChannelType(recipientUsername);

        // Any non-byte[] value throws ClassCastException; a missing key gives null, which leaves
        // the preview out of the JSON.
        byte[] thumbBytes = (byte[]) metadata.get("imagepreview");

        temporaryMessage.setEncryptionKey(thumbBytes);

        Long tempExpTime = DateHelper.currentTimeMillis();
        Log.d("!!!", "GMT DATE: " + tempExpTime);
        temporaryMessage.setTimestamp(tempExpTime);

        temporaryMessage.setMetadata(metadata);

        Log.d(LOG_TAG, "sendTextMessage." + "message: " + temporaryMessage.toString());
        String messageId = Crypto.md5(String.valueOf(new Random().nextInt()) + sender.getEmail() + tempExpTime);
        temporaryMessage.setSize(1);
        // add messagedId to message
        Log.d(LOG_TAG, "Generated messagedId with value : " + messageId);
        temporaryMessage.setId(messageId);
        if (recipientUsername.equals("group")) {
            temporaryMessage.setLocation(recipient.getEmail());
        }
        // insert message to database
        Long localId = insertMessageRecord(temporaryMessage);
        // add localId to message
        temporaryMessage.setLocalId(localId);
        // Status row written after the local id is known, the same order sendTextMessage keeps.
        insertMessage(temporaryMessage, recipientUsername);
        // add message to memory
        saveOrUpdateMessageInMemory(temporaryMessage);

        String data = buildMessageJson(temporaryMessage);
        SQLiteDatabase wdb = ChatDatabase.getInstance(context).getWritableDatabase(sender.getPassword());
        String sharedSecretKey = "";
        if (recipientUsername.equals("group")) {
            sharedSecretKey = ChatGroup.enabled ?
                    ChatDatabase.getInstance(context).getPrivateKey(wdb) :
                    this.recipient.getOccupation();

            // Same reload as resendMessage: an empty key or alias replaces both fields on
            // this.recipient from the database.
            if (!StringUtils.isNotEmpty(sharedSecretKey) || !StringUtils.isNotEmpty(this.recipient.getAlias())) {
                String[] groupKeys = ChatDatabase.getInstance(context).getGroupKeys(wdb, recipient.getEmail());
                this.recipient.setAlias(groupKeys[0]);
                this.recipient.setOccupation(groupKeys[1]);

                sharedSecretKey = this.recipient.getOccupation();
            }
        } else {
            sharedSecretKey = ChatDatabase.getInstance(context).getPrivateKey(wdb);
        }

        String encryptedEcdh = getEncryptedEcdhSecret(sharedSecretKey, this.recipient.getAlias(), data);
        executeSendMessagesTask(encryptedEcdh, temporaryMessage, listener);

        if (listener != null) {
            Log.d(LOG_TAG, "onBeforeMessageSent called with message : " + temporaryMessage);
            listener.onMessageError(temporaryMessage, null);
        }

    }

    /**
     * Stores, caches and sends a file message whose details come from metadata. The JSON built by
     * buildMessageJson carries only the generic fields, not the file details stored on the
     * message.
     */
    public void sendFileMessage(User recipient, String messageType, String mimeType, String recipientUsername,
                                Map<String, Object> metadata, MessageListener listener) {

        Log.v(LOG_TAG, "sendTextMessage called");

        Message temporaryMessage = new Message();
        temporaryMessage.setSender(sender.getEmail());
        temporaryMessage.setSenderFullname(sender.getDisplayName());
        temporaryMessage.setRecipient(recipient.getEmail());
        temporaryMessage.setRecipientFullname(recipient.getDisplayName());
        temporaryMessage.setStatus(0L);

        // add bodyText (simple text) for stored message
        temporaryMessage.setMimeType(mimeType);

        // set messagetype
        temporaryMessage.setType(messageType);

        String rmid = (String) metadata.get("replyid");
        boolean isReply = StringUtils.isNotEmpty(rmid);
        temporaryMessage.setFileName(isReply ? rmid : "");
        String fmid = (String) metadata.get("forwardid");
        boolean isForward = StringUtils.isNotEmpty(fmid);
        temporaryMessage.setThumbnailUrl(isForward ? fmid : "");
        // file_id must be present as an Integer; unboxing a missing value throws
        // NullPointerException.
        int fileId = (int) metadata.get("file_id");
        temporaryMessage.setFlags(fileId);

        temporaryMessage.setLocation(recipientUsername.equals("group") ? temporaryMessage.getLocation() : null);

        temporaryMessage.setChannelType(recipientUsername);

        Long tempExpTime = DateHelper.currentTimeMillis();
        temporaryMessage.setTimestamp(tempExpTime);
        temporaryMessage.setMetadata(metadata);

        temporaryMessage.setSize(1);
        String destinationFileName = (String) metadata.get("filename");
        byte[] encKeyValue = (byte[]) metadata.get("imagepreview");
        String iv = (String) metadata.get("filepath");
        String hash = (String) metadata.get("hash");
        int numberOfPages = (int) metadata.get("number_of_pages");

        temporaryMessage.setUrl(destinationFileName);
        temporaryMessage.setEncryptionKey(encKeyValue);
        temporaryMessage.setIv(iv);
        temporaryMessage.setSubject(hash);
        temporaryMessage.setCaption((String) metadata.get("blurred_base64"));

        // filesize is the one guarded numeric field: a missing key or a non-Long value leaves
        // duration at 0.
        try {
            temporaryMessage.setDuration((long) metadata.get("filesize"));
        } catch (Exception e) {
            temporaryMessage.setDuration(0L);
        }
        // partcount and number_of_pages are not guarded and must be Integers.
        temporaryMessage.setWidth((int) metadata.get("partcount"));
        temporaryMessage.setPageCount(numberOfPages);


        String messageId = Crypto.md5(String.valueOf(new Random().nextInt()) + sender.getEmail() + tempExpTime);
        Log.d(LOG_TAG, "Generated messagedId with value : " + messageId);
        temporaryMessage.setId(messageId);
        if (recipientUsername.equals("group")) {
            temporaryMessage.setLocation(recipient.getEmail());
        }

        Long localId = insertMessageRecord(temporaryMessage);
        temporaryMessage.setLocalId(localId);
        insertMessage(temporaryMessage, recipientUsername);

        saveOrUpdateMessageInMemory(temporaryMessage);

        String data = buildMessageJson(temporaryMessage);
        SQLiteDatabase wdb = ChatDatabase.getInstance(context).getWritableDatabase(sender.getPassword());
        String sharedSecretKey = "";
        if (recipientUsername.equals("group")) {
            sharedSecretKey = ChatGroup.enabled ?
                    ChatDatabase.getInstance(context).getPrivateKey(wdb) :
                    this.recipient.getOccupation();

            if (!StringUtils.isNotEmpty(sharedSecretKey) || !StringUtils.isNotEmpty(this.recipient.getAlias())) {
                String[] groupKeys = ChatDatabase.getInstance(context).getGroupKeys(wdb, recipient.getEmail());
                this.recipient.setAlias(groupKeys[0]);
                this.recipient.setOccupation(groupKeys[1]);

                sharedSecretKey = this.recipient.getOccupation();
            }
        } else {
            sharedSecretKey = ChatDatabase.getInstance(context).getPrivateKey(wdb);
        }

        String encryptedEcdh = getEncryptedEcdhSecret(sharedSecretKey, this.recipient.getAlias(), data);
        executeSendMessagesTask(encryptedEcdh, temporaryMessage, listener);

        if (listener != null) {
            Log.d(LOG_TAG, "onBeforeMessageSent called with message : " + temporaryMessage);
            listener.onMessageError(temporaryMessage, null);
        }
    }

    /**
     * Sends to a group whose id is in metadata "groupid"; that id becomes both recipient and
     * location. The message is not stored or cached, and the key is always the local private key
     * with the recipient parameter's alias, with no ChatGroup.enabled branch.
     */
    public void sendGroupMessage(User recipient, String messageType, String text,
                                 String recipientUsername, Map<String, Object> metadata,
                                 MessageListener listener) {

        Log.v(LOG_TAG, "sendTextMessage called");

        Message temporaryMessage = new Message();
        temporaryMessage.setSender(sender.getEmail());
        temporaryMessage.setSenderFullname(sender.getDisplayName());
        temporaryMessage.setRecipientFullname(recipient.getDisplayName());
        temporaryMessage.setStatus(0L);
        // add bodyText (simple text) for stored message
        temporaryMessage.setMimeType(text);

        // set messagetype
        temporaryMessage.setType(messageType);

        // reply eklemek için
        String rmid = (String) metadata.get("replyid");
        boolean isReply = StringUtils.isNotEmpty(rmid);
        temporaryMessage.setFileName(isReply ? rmid : "");
        String fmid = (String) metadata.get("forwardid");
        boolean isForward = StringUtils.isNotEmpty(fmid);
        temporaryMessage.setThumbnailUrl(isForward ? fmid : "");

        // A missing groupid gives a null location and recipient, and the JSON then has neither
        // "to" nor "gid", since put drops null values.
        String groupId = (String) metadata.get("groupid");
        temporaryMessage.setLocation(groupId);
        temporaryMessage.setRecipient(groupId);
        temporaryMessage.setChannelType(recipientUsername);

        Long tempExpTime = DateHelper.currentTimeMillis();
        Log.d("!!!", "GMT DATE: " + tempExpTime);
        temporaryMessage.setTimestamp(tempExpTime);
        temporaryMessage.setMetadata(metadata);

        Log.d(LOG_TAG, "sendTextMessage." + "message: " + temporaryMessage.toString());
        String messageId = Crypto.md5(String.valueOf(new Random().nextInt()) + sender.getEmail() + tempExpTime);
        temporaryMessage.setSize(1);
        // add messagedId to message
        Log.d(LOG_TAG, "Generated messagedId with value : " + messageId);
        temporaryMessage.setId(messageId);

        String data = buildMessageJson(temporaryMessage);
        SQLiteDatabase wdb = ChatDatabase.getInstance(context).getWritableDatabase(sender.getPassword());
        String sharedSecretKey = ChatDatabase.getInstance(context).getPrivateKey(wdb);
        String encryptedEcdh = getEncryptedEcdhSecret(sharedSecretKey, recipient.getAlias(), data);
        executeSendMessagesTask(encryptedEcdh, temporaryMessage, listener);

        if (listener != null) {
            Log.d(LOG_TAG, "onBeforeMessageSent called with message : " + temporaryMessage);
            listener.onMessageError(temporaryMessage, null);
        }
    }

    /**
     * Sends a group rejoin notice as an "addmember" message through SendGroupRejoinTask. The local
     * sender and context shadow the fields: sender is ChatManager's logged-in user, and the
     * database is opened through the passed context with that user's password.
     */
    public void sendGroupInviteMessage(User recipient, String messageType, ChatGroup chatGroup, String recipientUsername,
                                       Map<String, Object> metadata, Context context, MessageListener listener) {

        Message temporaryMessage = new Message();
        User sender = ChatManager.getInstance().getLoggedUser();
        temporaryMessage.setSender(sender.getEmail());
        temporaryMessage.setSenderFullname(sender.getDisplayName());
        temporaryMessage.setRecipient(recipient.getEmail());
        temporaryMessage.setRecipientFullname(recipient.getDisplayName());
        temporaryMessage.setStatus(0L);

        temporaryMessage.setType("addmember");
        // mime type is used as message text
        temporaryMessage.setMimeType("");

        Long tempExpTime = DateHelper.currentTimeMillis();
        String messageId = Crypto.md5(String.valueOf(new Random().nextInt()) + sender.getEmail() + tempExpTime);

        temporaryMessage.setTimestamp(tempExpTime);

        temporaryMessage.setId(messageId);
        temporaryMessage.setSize(1);

        temporaryMessage.setLocation(chatGroup.getGroupId());

        // buildGroupRejoinJson clears this message's subject as a side effect.
        String data = buildGroupRejoinJson(metadata, temporaryMessage, chatGroup);

        SQLiteDatabase wdb = ChatDatabase.getInstance(context).getWritableDatabase(sender.getPassword());
        String sharedSecretKey = ChatDatabase.getInstance(context).getPrivateKey(wdb);

        // Copied before encrypting, because getEncryptedEcdhSecret below reads this.recipient's
        // alias.
        if (!recipient.getAlias().equals(this.recipient.getAlias())) {
            this.recipient.setAlias(recipient.getAlias());
        }

        String encryptedEcdh = getEncryptedEcdhSecret(sharedSecretKey, this.recipient.getAlias(), data);
        executeGroupRejoinTask(encryptedEcdh, temporaryMessage, listener);

        if (listener != null) {
            Log.d(LOG_TAG, "onBeforeMessageSent called with message : " + temporaryMessage);
            listener.onMessageError(temporaryMessage, null);
        }
    }

    /**
     * Combines sendImageMessage's metadata handling with an immediate send: it stores and caches
     * the message, then posts the forward payload, with the NotificationContent's temp fields,
     * through sendImageMessageToOtherPhone.
     */
    public void sendForwardedFileMessage(User recipient, String messageType, byte[] thumbnail,
                                         String recipientUsername, Map<String, Object> metadata,
                                         NotificationContent temporaryForwardedMessage,
                                         MessageListener listener) {
        Message temporaryMessage = new Message();
        temporaryMessage.setSender(sender.getEmail());
        temporaryMessage.setSenderFullname(sender.getDisplayName());
        temporaryMessage.setRecipient(this.recipient.getEmail());
        temporaryMessage.setRecipientFullname(this.recipient.getDisplayName());
        temporaryMessage.setStatus(0L);
        // The text is always empty for forwarded files; the file details carry the content.
        temporaryMessage.setMimeType("");
        temporaryMessage.setThumbnail(thumbnail);

        // set messagetype
        temporaryMessage.setType(messageType);

        String rmid = (String) metadata.get("replyid");
        boolean isReply = StringUtils.isNotEmpty(rmid);
        temporaryMessage.setFileName(isReply ? rmid : "");
        String fmid = (String) metadata.get("forwardid");
        boolean isForward = StringUtils.isNotEmpty(fmid);
        temporaryMessage.setThumbnailUrl(isForward ? fmid : "");

        temporaryMessage.setLocation(recipientUsername.equals("group") ? temporaryMessage.getLocation() : null);

        temporaryMessage.setChannelType(recipientUsername);

        Long tempExpTime = DateHelper.currentTimeMillis();
        temporaryMessage.setTimestamp(tempExpTime);
        temporaryMessage.setMetadata(metadata);

        Log.d(LOG_TAG, "sendTextMessage." + "message: " + temporaryMessage.toString());

        temporaryMessage.setSize(1);
        int width = (int) metadata.get("filepartitionsize");
        int partCount = (int) metadata.get("partcount");
        String filePath = (String) metadata.get("filename");

        int numberOfPages = (int) metadata.get("number_of_pages");

        String messageId = (String) metadata.get("mid");
        byte[] encKeyValue = (byte[]) metadata.get("imagepreview");
        String hash = (String) metadata.get("hash");
        int flags = (int) metadata.get("file_id");

        temporaryMessage.setCaption((String) metadata.get("blurred_base64"));

        temporaryMessage.setDuration((long) metadata.get("filesize"));
        temporaryMessage.setWidth(partCount);
        temporaryMessage.setHeight(width);
        temporaryMessage.setUrl(filePath);
        temporaryMessage.setPageCount(numberOfPages);
        temporaryMessage.setEncryptionKey(encKeyValue);
        temporaryMessage.setSubject(hash);
        temporaryMessage.setFlags(flags);
        // is_downloaded is optional: a missing key or a non-Integer value leaves retryCount
        // unchanged.
        try {
            temporaryMessage.setRetryCount((int) metadata.get("is_downloaded"));
        } catch (Exception e) {
            // the download state is optional
        }

        Log.d(LOG_TAG, "Generated messagedId with value : " + messageId);
        temporaryMessage.setId(messageId);

        if (!StringUtils.isNotEmpty(messageId)) {
            String messageid = Crypto.md5(String.valueOf(new Random().nextInt()) + sender.getEmail() + tempExpTime);
            temporaryMessage.setId(messageid);
        }

        if (recipientUsername.equals("group")) {
            temporaryMessage.setLocation(recipient.getEmail());
        }
        Long localId = insertMessageRecord(temporaryMessage);
        temporaryMessage.setLocalId(localId);

        insertMessage(temporaryMessage, recipientUsername);
        // Location keeps its thumbnail in memory here as well, unlike in sendImageMessage, which
        // clears it for every type except text and image.
        if (!messageType.equals("text") && !messageType.equals("image") && !messageType.equals("location")) {
            temporaryMessage.setThumbnail((byte[]) null);
        }
        saveOrUpdateMessageInMemory(temporaryMessage);

        String data = buildForwardJson(metadata, temporaryMessage, temporaryForwardedMessage);

        // Named rdb but opened writable; the database is only read here, for the private key.
        SQLiteDatabase rdb = ChatDatabase.getInstance(context).getWritableDatabase(sender.getPassword());
        String sharedSecretKey = "";
        if (recipientUsername.equals("group")) {
            sharedSecretKey = ChatGroup.enabled ?
                    ChatDatabase.getInstance(context).getPrivateKey(rdb) :
                    this.recipient.getOccupation();
        } else {
            sharedSecretKey = ChatDatabase.getInstance(context).getPrivateKey(rdb);
        }

        // Uses the recipient parameter's alias, while the key choice above reads this.recipient.
        String encryptedEcdh = getEncryptedEcdhSecret(sharedSecretKey, recipient.getAlias(), data);
        sendImageMessageToOtherPhone(encryptedEcdh, null, temporaryMessage, "forwarded_temp_message", temporaryForwardedMessage, listener);

        if (listener != null) {
            Log.d(LOG_TAG, "onBeforeMessageSent called with message : " + temporaryMessage);
            listener.onMessageError(temporaryMessage, null);
        }

    }

    /**
     * Delegates to the delete task, which targets this handler's recipient.
     */
    public void sendDeleteMessages(User recipient, List messageIds, MessageListener listener) {
        executeDeleteMessagesTask(messageIds, listener);
    }

    /**
     * Reloads a stored message by its id and sends it again with RetrySendMessagesTask. The
     * key-change paths of both send tasks call this, with a null listener, after storing a new
     * recipient key.
     */
    public void sendNewChatMessage(final User recipient, String messageId, MessageListener listener) {
        Log.v(LOG_TAG, "sendTextMessage called");

        SQLiteDatabase readWrite = ChatDatabase.getInstance(context).getWritableDatabase(sender.getPassword());
        Message temporaryMessage = ChatDatabase.getInstance(context).getMessageByMid(readWrite, messageId);
        temporaryMessage.setSender(sender.getEmail());
        temporaryMessage.setRecipient(recipient.getEmail());
        temporaryMessage.setRecipientFullname(recipient.getDisplayName());
        temporaryMessage.setStatus(0L);

        String channelType = (!recipient.getEmail().contains("@")) ? "group" : "direct";
        temporaryMessage.setChannelType(channelType);
        temporaryMessage.setLocation(channelType.equals("group") ? recipient.getEmail() : null);

        Log.d(LOG_TAG, "sendTextMessage." + "message: " + temporaryMessage.toString());

        if (channelType.equals("group")) {
            temporaryMessage.setLocation(recipient.getEmail());
        }

        String data = buildMessageJson(temporaryMessage);

        String sharedSecretKey = "";
        if (channelType.equals("group")) {
            // Group keys come from the passed recipient's occupation when the flag is off, not
            // from this.recipient.
            sharedSecretKey = ChatGroup.enabled ?
                    ChatDatabase.getInstance(context).getPrivateKey(readWrite) :
                    recipient.getOccupation();
        } else {
            sharedSecretKey = ChatDatabase.getInstance(context).getPrivateKey(readWrite);
        }

        String encryptedEcdh = getEncryptedEcdhSecret(sharedSecretKey, recipient.getAlias(), data);
        executeRetrySendMessagesTask(encryptedEcdh, temporaryMessage, listener);

        if (listener != null) {
            Log.d(LOG_TAG, "onBeforeMessageSent called with message : " + temporaryMessage);
            listener.onMessageError(temporaryMessage, null);
        }
    }

    /**
     * Resends a message object already in hand with SendMessagesTask, using its stored channel
     * type; a null message is ignored. For groups it always uses the passed recipient's
     * occupation, whatever ChatGroup.enabled says. SendCallMessagesTask calls it after a key
     * change.
     */
    public void sendExistingMessage(User recipient, Message temporaryMessage, MessageListener listener) {

        Log.v(LOG_TAG, "sendTextMessage called");

        if (temporaryMessage == null) {
            return;
        }

        SQLiteDatabase wdb = ChatDatabase.getInstance(context).getWritableDatabase(sender.getPassword());
        String channelType = temporaryMessage.getChannelType();
        String data = buildMessageJson(temporaryMessage);

        // The message's channelType must already be set; the send methods that store messages set
        // it, and a null value here throws on equals.
        String sharedSecretKey = channelType.equals("group") ?
                recipient.getOccupation() :
                ChatDatabase.getInstance(context).getPrivateKey(wdb);

        String encryptedEcdh = getEncryptedEcdhSecret(sharedSecretKey, this.recipient.getAlias(), data);
        executeSendMessagesTask(encryptedEcdh, temporaryMessage, listener);

        if (listener != null) {
            Log.d(LOG_TAG, "onBeforeMessageSent called with message : " + temporaryMessage);
            listener.onMessageError(temporaryMessage, null);
        }
    }

    /**
     * Same request as sendDeleteMessages, through the same task.
     */
    public void deleteMessagesForAll(List messageIds, MessageListener listener) {
        executeDeleteMessagesTask(messageIds, listener);
    }

    /**
     * Trims the messages size to the passed value
     *
     * @param messagesSize The value to which the messages size need to be trimmed
     */
    public void trimMessages(int messagesSize) {
        // Example: 12 cached messages trimmed to 10 removes the two at index 0, the smallest local
        // ids. messagesSize must be zero or more; a negative value runs the loop past the list
        // size, and remove(0) throws on the emptied list.
        int currentSize = messages.size();
        if (currentSize > messagesSize) {
            for (int i = 0; i < currentSize - messagesSize; i++) {
                messages.remove(0); // the oldest message is at position 0
            }

            // re-sort messages
            sortMessages();
        }
    }

    /**
     * Clear the messages list
     *
     * @param purgeConfirmed whether to clear all messages from messages list or only confirmed (for local message)
     */
    public void clearMessages(boolean purgeConfirmed) {
        // With purgeConfirmed every cached message goes. Otherwise only messages whose error code
        // is 0 are removed, and any with a nonzero code stay cached.
        if (purgeConfirmed) {
            messages.clear();
        } else {

            // Removal goes through the iterator, because removing from the list inside a for-each
            // loop would throw ConcurrentModificationException.
            Iterator<Message> iter = messages.iterator();
            Message temp = null;
            while (iter.hasNext()) {
                temp = iter.next();
                if (temp.getErrorCode() == 0) {
                    iter.remove();
                }
            }
        }

        // re-sort messages
        sortMessages();
    }

    /**
     * Walks back from the end of the list, where the largest local id is, and returns the first
     * timestamp that is neither null nor 0; -1 means there is none. clearConversation reads it
     * before clearing so the notice it adds can reuse that time.
     */
    private long getLastMessageDate() {
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message message = messages.get(i);

            // skip the messages without timestamp, those is a local message
            if (message.getTimestamp() == null || message.getTimestamp() == 0) {
                continue;
            }

            return message.getTimestamp();
        }

        // There is no another message except the local ones
        return -1;
    }


    /**
     * Retrieves the first unread message from messages list
     */
    public Message getUnreadMessage() {
        // Returns the message nearest the end of the list with a positive sequence, or null. The
        // sync adapter's "from_get_messages" path moves the count onto the newest unread message.
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message message = messages.get(i);

            // message.getSequence contains the unread message count.
            // So if this number is > 0, then it is the first unread message
            if (message.getSequence() > 0) {
                return message;
            }
        }

        // There is no unread messages
        return null;
    }

    /**
     * Clear the unread message count.
     *
     * @return true if it was changed the local message sequence, otherwise false
     */
    public boolean clearUnreadCount() {
        // Zeroes only the sequence of the last message with a positive sequence and stops there;
        // earlier messages with a positive sequence keep theirs. Returns whether such a message
        // was found.
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message message = messages.get(i);

            if (message.getSequence() > 0) {
                message.setSequence(0);
                return true;
            }
        }

        return false;
    }

    private void removeMessageFromMemory(Message message) {
        // remove message from memory just if it exists
        int position = -1;
        for (Message m : messages) {
            if (m.equals(message)) {
                // indexOf also compares with equals, so it returns the position of the first equal
                // element, which is the one the loop just matched.
                position = (int) messages.indexOf(m);
                break;
            }
        }

        if (position != -1) {
            // remove(int) is called with the int position, so the element at that index is
            // removed, not an object match.
            messages.remove(position);
            Log.v(LOG_TAG, "message " + message + "removed from messages at position " + position);
        }

    }

    /**
     * Check if received message already exists in local list
     * <p/>
     * if it exists update it, otherwise add it to the local list
     *
     * @param message the Message to process
     */
    private void saveOrUpdateMessageInMemory(Message message) {

        Log.d(LOG_TAG, "saveOrUpdateMessageInMemory  for message : " + message);
        // The lookup uses equals, so what counts as the same message depends on Message.equals.
        int position = -1;
        for (Message m : messages) {
            if (m.equals(message)) {
                position = (int) messages.indexOf(m);
                break;
            }
        }

        boolean addMessage = true;
        // replace it
        if (position != -1) {
            // Replacing keeps a single entry per equal message, so an update delivered twice does
            // not duplicate it.
            messages.set(position, message);
            addMessage = false;
            Log.v(LOG_TAG, "message " + message + "updated into messages at position " + position);
        }

        if (addMessage) {
            messages.add(message);
            Log.v(LOG_TAG, "message " + message + "is not found into messages. The message" +
                    " was added at the end of the list");
        }

        // Sorted after every change, so each save costs a full sort, and an appended message moves
        // to its local-id position.
        sortMessages();
    }

    /**
     * Sorts the messages list
     */
    private void sortMessages() {
        // we do not need to sort if just one message
        if (messages.size() > 1) {
            // Example: local ids 5, 2, 9 sort to 9, 5, 2 under the descending comparator and
            // reverse to 2, 5, 9. Collections.sort is stable, so pairs the comparator calls equal
            // keep their order in the sort and then swap in the reverse.
            Collections.sort(messages, messageComparator);

            // oldest message is at index 0 in list
            Collections.reverse(messages);
        }
    }

    /**
     * Returns the live cache; changes made through it skip sorting.
     */
    public List<Message> getMessages() {
        return messages;
    }

    /**
     * Return the message instance if found, otherwise returns null
     *
     * @param messageId The message identifier generated by client side
     */
    public Message getMessageById(String messageId) {
        // Linear scan of the cache by client-side id; returns the first match, or null.
        for (Message temp : messages) {
            if (temp.getId().equals(messageId)) {
                return temp;
            }
        }

        // if not found, will be return null
        return null;
    }

    /**
     * The index follows the sorted order, so 0 is the smallest local id; an index out of range
     * throws IndexOutOfBoundsException.
     */
    public Message getMessageAt(int index) {
        return messages.get(index);
    }

    /**
     * Delegates to the connection's saveDraft with the conversation id.
     */
    public void subscribeConversation(String conversationId) {
        this.syncService.saveDraft(conversationId);
    }

    /**
     * Delegates to the connection's saveStatus with the group id.
     */
    public void unsubscribeConversation(String chatGroupId) {
        this.syncService.saveStatus(chatGroupId);
    }

    /**
     * Delegates to the connection's saveContact with the conversation id.
     */
    public void removeConversation(String conversationId) {
        this.syncService.saveContact(conversationId);
    }

    /**
     * Builds the sync adapter on the first call only. Later calls return the same adapter and
     * ignore direction, because saveStatusCode(direction) runs only when the adapter is created.
     */
    public SyncEventAdapter connectChildEvents(int direction) {
        Log.d("!!!", "connecting  for recipientId : " + recipient.getEmail());
        if (messageListener == null) {
            Log.d("!!!", "creating a new conversationMessagesChildEventListener");
            messageListener = syncService.setConversation(new SyncEventAdapter() {
                @Override
                public void onConversationChanged(Message newMessage, String source) {
                    Log.d("!!!", "ConversationMessagesHandler.connect.onChildAdded");

                    // Unread bookkeeping runs only for unread incoming messages. With no unread
                    // message cached, the new one starts the count at 1.
                    if (newMessage.isUnread()) {
                        // get the latest unread message from memory
                        Message lastUnreadMessage = getUnreadMessage();

                        // if the message is unread message, then we need
                        // to update the last unread message and the new one
                        if (lastUnreadMessage == null) {
                            // the child added is a new unread message
                            newMessage.setSequence(1);
                        } else {
                            int unreadCount = lastUnreadMessage.getSequence();
                            // Example: the cached unread message holds 3. From "from_get_messages"
                            // it drops to 0 and the new message gets 4, so the count moves to the
                            // newest. From "from_notification" it rises to 4 and the new message
                            // keeps its own sequence. Any other source changes neither.
                            if (source.equals("from_get_messages")) {
                                // reset unread count
                                lastUnreadMessage.setSequence(0);
                                saveOrUpdateMessageInMemory(lastUnreadMessage);

                                // update the unread count
                                newMessage.setSequence(unreadCount + 1);
                            } else if (source.equals("from_notification")) {
                                // update the unread count
                                unreadCount += 1;
                                lastUnreadMessage.setSequence(unreadCount);
                                saveOrUpdateMessageInMemory(lastUnreadMessage);
                            }


                        }
                    }

                    // add new message
                    saveOrUpdateMessageInMemory(newMessage);
                    // Callbacks run in list order; onSendSuccess receives the source string the
                    // caller passed.
                    if (listeners != null) {
                        for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ) {
                            MessageSendCallback next = (MessageSendCallback) iterator.next();
                            next.onSendSuccess(newMessage, source, null);
                        }
                    }
                }

                @Override
                public void onConversationDeleted(Message message, String from) {
                    Log.d("!!!", "ConversationMessagesHandler.connect.onChildChanged");
                    // Updates rather than removes: the message is saved or replaced in the cache,
                    // and each callback gets onSendFailure with the source. Failed sends,
                    // delete-for-all and status updates all come through here.
                    saveOrUpdateMessageInMemory(message);
                    if (listeners != null) {
                        for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ) {
                            MessageSendCallback next = (MessageSendCallback) iterator.next();
                            next.onSendFailure(message, from, null);
                        }
                    }
                }

                @Override
                public void onConversationRemoved(Message message) {
                    // The only removal path: the message leaves the cache, and each callback gets
                    // onSendCancelled with an empty source.
                    removeMessageFromMemory(message);
                    if (listeners != null) {
                        for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ) {
                            MessageSendCallback next = (MessageSendCallback) iterator.next();
                            next.onSendCancelled(message, "", null);
                        }
                    }

                }
            });

            // Sent once, when the adapter is first built.
            syncService.saveStatusCode(direction);

        }

        return messageListener;
    }

    /**
     * Registers the listener
     *
     * @param conversationMessagesListener the listener to add or move to the end of the list
     */
    public void upsertListener(MessageSendCallback conversationMessagesListener) {

        Log.v(LOG_TAG, "  upsertConversationMessagesListener called");

        // contains and remove compare with equals; a listener already present is moved to the end,
        // so it is notified after the others.
        if (listeners.contains(conversationMessagesListener)) {
            listeners.remove(conversationMessagesListener);
            listeners.add(conversationMessagesListener);
            Log.i(LOG_TAG, "  conversationMessagesListener with hashCode: " + conversationMessagesListener.hashCode() + " updated");
        } else {
            listeners.add(conversationMessagesListener);
            Log.i(LOG_TAG, "  conversationMessagesListener with hashCode: " + conversationMessagesListener.hashCode() + " added");
        }
    }

    /**
     * Removes the listener
     *
     * @param conversationMessagesListener the listener to remove
     */
    public void removeListener(MessageSendCallback conversationMessagesListener) {

        Log.v(LOG_TAG, "  removeConversationMessagesListener called");
        // The listener must be non-null, because hashCode is called on it for the log line even
        // when it was not in the list.
        listeners.remove(conversationMessagesListener);
        Log.i(LOG_TAG, "  conversationMessagesListener with hashCode: " + conversationMessagesListener.hashCode() + " removed");
    }

    public SyncEventAdapter getMessageListener() {
        return this.messageListener;
    }

    /**
     * Asks the connection to clear the conversation; when it answers, this clears the cache and
     * rebuilds the conversation summary. The result callback takes the same steps whatever it
     * receives and calls onComplete at the end unless a step throws first.
     */
    public void clearConversation(boolean confirmed, CompletionCallback completionCallback) {
        final String recipientId = recipient.getEmail();
        final boolean purgeConfirmed = confirmed;
        final CompletionCallback callback = completionCallback;

        syncService.queryMessages(recipientId, purgeConfirmed, new Connection.ResultCallback() {
            @Override
            public void onResult(Exception e, Object o) {
                // Read before clearMessages, because clearing can remove the very message the time
                // comes from; with no timestamped message the current time is used.
                long timestamp = System.currentTimeMillis();
                long lastTimestamp = getLastMessageDate();
                if (lastTimestamp != -1) {
                    timestamp = lastTimestamp;
                }

                clearMessages(purgeConfirmed);
                // Same inference as sendNewChatMessage: no "@" in the id means a group.
                String channelType = (!recipientId.contains("@")) ? "group" : "direct";

                // With a purge, a fresh securityinfo notice is stored and takes the id and local
                // id the database assigned. It is pushed through the sync adapter so it lands in
                // the cache and reaches the callbacks, and the conversation summary is updated to
                // match.
                if (purgeConfirmed) {
                    Message message = new Message();
                    if (channelType.equals("group")) {
                        message.setLocation(recipientId);
                    } else {
                        message.setConversationId(recipientId);
                    }
                    message.setType("securityinfo");
                    message.setSize(1);
                    message.setRecipient(recipientId);
                    message.setSender(sender.getEmail());
                    message.setChannelType(channelType);
                    message.setMimeType("Bu sohbette gönderdiğiniz tüm mesajlar uçtan uca şifrelenme ile korunmaktadır.");
                    message.setTimestamp(timestamp);

                    SQLiteDatabase writableDatabase = ChatDatabase.getInstance(context).getWritableDatabase(sender.getPassword());
                    Message message1 = ChatDatabase.getInstance(context).addSecurityMessage(writableDatabase, message);

                    message.setLocalId(message1.getLocalId());
                    message.setId(message1.getId());
                    // Needs connectChildEvents to have run first, since getMessageListener() is
                    // dereferenced here.
                    getMessageListener().onConversationChanged(message, "from_clear_conversation");

                    Conversation conversation = ChatManager.getInstance().getGroupHandler().getConversation(recipientId);
                    if (conversation != null) {
                        conversation.setChannelType(channelType);
                        conversation.setLastMessageText("Bu sohbette gönderdiğiniz tüm mesajlar uçtan uca şifrelenme ile korunmaktadır.");
                        conversation.setMessageType("securityinfo");
                        conversation.setTimestamp(timestamp);
                        conversation.setIsNew(false);

                        // update existing group
                        ChatManager.getInstance().getGroupHandler().updateConversation(conversation);
                    }
                } else {
                    // Without a purge, the database's last remaining message decides the summary:
                    // if one exists its fields are copied onto the cached conversation and written
                    // back; if none remains, the same securityinfo notice as above is created.
                    SQLiteDatabase writableDatabase = ChatDatabase.getInstance(context).getWritableDatabase(sender.getPassword());
                    Conversation conversation2 = ChatManager.getInstance().getGroupHandler().getConversation(recipientId);
                    Conversation conversation = ChatDatabase.getInstance(context).getLastMessage(writableDatabase, recipient.getEmail());
                    if (conversation != null) {
                        if (conversation2 != null) {
                            conversation2.setChannelType(conversation.getChannelType());
                            conversation2.setSourceName(conversation.getSourceName());
                            conversation2.setTimestamp(conversation.getTimestamp());
                            conversation2.setLastMessageText(conversation.getLastMessageText());
                            conversation2.setMessageType(conversation.getMessageType());
                            conversation2.setStatus(conversation.getStatus());
                            conversation2.setPriority(conversation.getPriority());
                            conversation2.setSourceId(conversation.getSourceId());
                        }

                        // Writes and notifies with the conversation read from the database, not
                        // conversation2, so the listener gets the freshly read object.
                        ChatDatabase.getInstance(context).updateConversation(writableDatabase, conversation);
                        ChatManager.getInstance().getGroupHandler().getConversationsListener().onMessageDeleted(conversation, "from_service");
                    } else {
                        // No message is left in the database, so the notice keeps the conversation
                        // from having no last message; its timestamp is the one read before
                        // clearing.
                        Message message = new Message();
                        if (channelType.equals("group")) {
                            message.setLocation(recipientId);
                        } else {
                            message.setConversationId(recipientId);
                        }
                        message.setType("securityinfo");
                        message.setSize(1);
                        message.setRecipient(recipientId);
                        message.setSender(sender.getEmail());
                        message.setChannelType(channelType);
                        message.setMimeType("Bu sohbette gönderdiğiniz tüm mesajlar uçtan uca şifrelenme ile korunmaktadır.");
                        message.setTimestamp(timestamp);

                        Message message1 = ChatDatabase.getInstance(context).addSecurityMessage(writableDatabase, message);

                        message.setLocalId(message1.getLocalId());
                        message.setId(message1.getId());
                        getMessageListener().onConversationChanged(message, "from_clear_conversation");

                        if (conversation2 != null) {
                            conversation2.setChannelType(channelType);
                            conversation2.setLastMessageText("Bu sohbette gönderdiğiniz tüm mesajlar uçtan uca şifrelenme ile korunmaktadır.");
                            conversation2.setMessageType("securityinfo");
                            conversation2.setTimestamp(timestamp);
                            conversation2.setIsNew(false);

                            // update existing group
                            ChatManager.getInstance().getGroupHandler().updateConversation(conversation2);
                            ChatManager.getInstance().getGroupHandler().getConversationsListener().onMessageDeleted(conversation2, "from_service");
                        }

                    }
                }

                // Called on both branches; an exception in an earlier step skips it.
                callback.onComplete();
            }
        });
    }

    /**
     * Called once clearConversation has finished updating the cache, database and summary.
     */
    public interface CompletionCallback {
        void onComplete();
    }

    /**
     * Posts an encrypted group-info payload with the message's type. On status "200" it records
     * the expiry date, sets status 100, reports delivery and syncs through uploadFile; other
     * statuses and errors are only logged.
     */
    public class SendGroupInfoTask extends AsyncTask {
        String data;
        Message message;
        User sender;
        User recipient;
        MessageListener callback;

        public SendGroupInfoTask(String data, Message message, User sender, User recipient, MessageListener callback) {
            this.data = data;
            this.message = message;
            this.sender = sender;
            this.recipient = recipient;
            this.callback = callback;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The cast works because execute was given a User[], which AsyncTask passes through
            // unchanged.
            return sendRequest((User[]) objects);
        }

        /**
         * Builds the form and hands it, with the response callback, to httpClient.sendPost; the
         * empty string is the task's result.
         */
        protected String sendRequest(User... users) {

            ResponseCallback res = new ResponseCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    Log.d("!!!", "SendGroupInfoMessageToOtherPhoneAsync SUCCESS " + result);
                    JSONObject responseJSON;
                    try {
                        responseJSON = new JSONObject(result);
                        String statusStr = responseJSON.getString("status");

                        // A non-"200" status leaves the message untouched at its current status.
                        if (!statusStr.equals("200")) {
                            Log.d("!!!", responseJSON + "");
                        } else {
                            Log.d("!!!", "SendGroupInfoMessageToOtherPhoneAsync_SUCCESS: KEY GÜNCEL");
                            Log.d("!!!", responseJSON + "");
                            // get expires date from server response
                            String expiresAtStr = responseJSON.getString("date");
                            // set expires date to message
                            message.setExpiresAt(Long.valueOf(expiresAtStr));

                            // update status on memory
                            message.setStatus(100L);

                            // Delivery is reported before uploadFile, with expiry and status
                            // already set.
                            if (callback != null) {
                                callback.onMessageDelivered(message, null);
                            }

                            syncService.uploadFile(sender, message, null);

                        }

                    } catch (JSONException e) {
                        Log.d("!!!", "SendGroupInfoMessageToOtherPhoneAsync JSON_PARSE HATASI " + e.getMessage());
                    } catch (Exception e) {
                        Log.d("!!!", "SendGroupInfoMessageToOtherPhoneAsync success ERROR " + e.getMessage());
                    }

                }

                @Override
                public void onError(Exception error) {
                    Log.d("!!!", "SendGroupInfoMessageToOtherPhoneAsync ERROR " + error.getMessage());
                }
            };

            Map<String, Object> dataMap = new HashMap<String, Object>();
            dataMap.put("task", "send_message");
            dataMap.put("eposta", sender.getEmailAddress());
            dataMap.put("clientid", sender.getFirstName());
            dataMap.put("token", sender.getLastName());
            dataMap.put("to", recipient.getEmailAddress());
            dataMap.put("type", message.getType());
            dataMap.put("data", data);
            dataMap.put("mid", message.getId());
            dataMap.put("date", message.getTimestamp().toString());

            httpClient.sendPost(res, sessionId, dataMap);
            return "";
        }

    }

    /**
     * Sends the ids as a JSON list in "mid", with type "delete_message" and empty data, so nothing
     * is encrypted. The answer's "mid" lists the ids to mark deleted.
     */
    public class SendDeleteMessagesTask extends AsyncTask {

        List messageIds;
        User sender;
        User recipient;
        MessageListener callback;

        public SendDeleteMessagesTask(List messageIds, User sender, User recipient, MessageListener callback) {
            this.messageIds = messageIds;
            this.sender = sender;
            this.recipient = recipient;
            this.callback = callback;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return sendRequest((User[]) objects);
        }

        protected String sendRequest(User... users) {
            ResponseCallback res = new ResponseCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    Log.d("!!!", "SendDeleteMessagesToOtherPhoneAsync SUCCESS " + result);
                    JSONObject responseJSON;
                    try {
                        responseJSON = new JSONObject(result);
                        String statusStr = responseJSON.getString("status");

                        // Only a "200" answer marks anything; other statuses are logged, and the
                        // ids stay as they are locally.
                        if (statusStr.equals("200")) {
                            // The "mid" value is itself a JSON array in string form, such as
                            // ["a1","b2"]. A parse error stops adding ids, but the ones already
                            // added are still processed below.
                            String message_ids = responseJSON.getString("mid");

                            List<String> messages = new ArrayList<>();

                            try {
                                JSONArray jsonArray = new JSONArray(message_ids);

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    String message_id = jsonArray.getString(i);
                                    messages.add(message_id);
                                    Log.d("!!!", "messageid: " + message_id);
                                }
                            } catch (JSONException e) {
                                Log.d("!!!", "SendDeleteMessagesToOtherPhoneAsync JSON PARSE EXCEPTION: " + e.getMessage());
                            }

                            // For each id: mark it deleted in the database, flag the conversation
                            // summary when that id is its last message (sourceName), and update
                            // the cached copy in the handler registered for this recipient.
                            for (String messageId : messages) {
                                // update messages status
                                SQLiteDatabase writableDatabase = ChatDatabase.getInstance(context).getWritableDatabase(sender.getPassword());
                                ChatDatabase.getInstance(context).markMessageDeletedForAll(writableDatabase, messageId);

                                // update last message if it is same message as the recipient
                                Conversation conversation = ChatManager.getInstance().getGroupHandler().getConversation(recipient.getEmail());
                                if (conversation != null) {
                                    String lastMessageId = conversation.getSourceName();
                                    if (StringUtils.isNotEmpty(lastMessageId) && lastMessageId.equals(messageId)) {
                                        conversation.setMessageType("delete_message_from_all");
                                        ChatManager.getInstance().getGroupHandler().getConversationsListener().onMessageDeleted(conversation, "from_herkesten_sil");
                                    }
                                }

                                // The handler is looked up in ChatManager's map by recipient email
                                // instead of using this instance, so the change reaches whichever
                                // handler is registered there.
                                ConversationMessagesHandler conversationMessagesHandler = (ConversationMessagesHandler) ChatManager.getInstance().getConversationMap().get(recipient.getEmail());
                                if (conversationMessagesHandler != null) {
                                    Message message = conversationMessagesHandler.getMessageById(messageId);
                                    if (message != null) {
                                        message.setType("delete_message_from_all");
                                        conversationMessagesHandler.getMessageListener().onConversationDeleted(message, "from_herkesten_sil");
                                    }

                                }
                            }

                        } else {
                            Log.d("!!!", responseJSON + "");
                        }

                    } catch (JSONException e) {
                        Log.d("!!!", "SendDeleteMessagesToOtherPhoneAsync JSON_PARSE HATASI " + e.getMessage());
                    } catch (Exception e) {
                        Log.d("!!!", "SendDeleteMessagesToOtherPhoneAsync success ERROR " + e.getMessage());
                    }

                }

                @Override
                public void onError(Exception error) {
                    Log.d("!!!", "SendDeleteMessagesToOtherPhoneAsync ERROR " + error.getMessage());

                    // On a transport error the ids are passed to
                    // ChatActions.addFailedDeleteMessages under the recipient's email, and a toast
                    // is shown.
                    Toast toast = Toast.makeText(context, "Bağlantı kurulduğunda mesajlar silinecektir", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    ChatActions.getInstance().addFailedDeleteMessages(recipient.getEmail(), messageIds);
                }
            };

            // Serializes the raw id list for the "mid" field.
            String json = StringUtils.listToJson(messageIds);

            Map<String, Object> dataMap = new HashMap<String, Object>();
            dataMap.put("task", "send_message");
            dataMap.put("eposta", sender.getEmailAddress());
            dataMap.put("clientid", sender.getFirstName());
            dataMap.put("token", sender.getLastName());
            dataMap.put("to", recipient.getEmailAddress());
            dataMap.put("type", "delete_message");
            dataMap.put("data", "");
            dataMap.put("mid", json);
            dataMap.put("date", String.valueOf(System.currentTimeMillis()));

            httpClient.sendPost(res, sessionId, dataMap);
            return "";
        }

    }

    /**
     * Posts call messages with the recipient's public key as to_pub. "200" reports delivery. "75"
     * stores the "pub" key on the recipient, the cached user and the database, then resends
     * through sendExistingMessage. "45" clears the stored key and calls onMessageRead. A transport
     * error queues the message with ChatActions.
     */
    public class SendCallMessagesTask extends AsyncTask {
        String data;
        Message message;
        User sender;
        User recipient;
        MessageListener callback;

        public SendCallMessagesTask(String data, Message message, User sender, User recipient, MessageListener callback) {
            this.data = data;
            this.message = message;
            this.sender = sender;
            this.recipient = recipient;
            this.callback = callback;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return sendRequest((User[]) objects);
        }

        protected String sendRequest(User... users) {

            ResponseCallback res = new ResponseCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    Log.d("!!!", "SendCallMessagesToOtherPhoneAsync SUCCESS " + result);
                    JSONObject responseJSON;
                    try {
                        responseJSON = new JSONObject(result);
                        String statusStr = responseJSON.getString("status");

                        if (statusStr.equals("200")) {
                            Log.d("!!!", "SendCallMessagesToOtherPhoneAsync_SUCCESS: KEY GÜNCEL");
                            Log.d("!!!", responseJSON + "");

                            if (callback != null) {
                                callback.onMessageDelivered(message, null);
                            }
                        } else if (statusStr.equals("75")) {
                            Log.d("!!!", "SendCallMessagesToOtherPhoneAsync_RECIPIENT_PUBLIC_CHANGED: KEY GÜNCEL");
                            Log.d("!!!", responseJSON + "");
                            // the recipient's public key changed: store the new one and send the message again
                            String key = responseJSON.getString("pub");
                            // Only a non-empty returned key triggers the store-and-resend;
                            // otherwise the answer is dropped without further action.
                            if (StringUtils.isNotEmpty(key)) {
                                recipient.setAlias(key);
                                User recipientConv = ChatManager.getInstance().getMessageSender().getUser(recipient.getEmail());
                                if (recipientConv != null) {
                                    recipientConv.setAlias(key);
                                    ChatManager.getInstance().getMessageSender().updateUser(recipientConv);
                                }

                                SQLiteDatabase writableDatabase = ChatDatabase.getInstance(context).getWritableDatabase(sender.getPassword());
                                ChatDatabase.getInstance(context).addOrReplaceRecipientPublicKey(writableDatabase, recipient.getEmail(), key);
                                // The resend gets a null listener, so it adds no listener calls of
                                // its own.
                                sendExistingMessage(recipient, message, null);
                            }
                        } else if (statusStr.equals("45")) {
                            // Clears the key on the in-memory recipient and deletes the stored
                            // one, so the next send goes out with a null to_pub.
                            recipient.setAlias(null);
                            SQLiteDatabase writableDatabase = ChatDatabase.getInstance(context).getWritableDatabase(sender.getPassword());
                            ChatDatabase.getInstance(context).deleteRecipientPublicKeyByEPosta(writableDatabase, recipient.getEmail());
                            callback.onMessageRead(message, null);
                        } else {
                            Log.d("!!!", responseJSON + "");
                        }

                    } catch (JSONException e) {
                        Log.d("!!!", "SendCallMessagesToOtherPhoneAsync JSON_PARSE HATASI " + e.getMessage());
                    } catch (Exception e) {
                        Log.d("!!!", "SendCallMessagesToOtherPhoneAsync success ERROR " + e.getMessage());
                    }

                }

                @Override
                public void onError(Exception error) {
                    Log.d("!!!", "SendCallMessagesToOtherPhoneAsync ERROR " + error.getMessage());
                    // The message is handed to ChatActions.addFailedMessage unchanged; its status
                    // is not touched here.
                    ChatActions.getInstance().addFailedMessage(message);
                }
            };

            Map<String, Object> dataMap = new HashMap<String, Object>();
            dataMap.put("task", "send_message");
            dataMap.put("eposta", sender.getEmailAddress());
            dataMap.put("clientid", sender.getFirstName());
            dataMap.put("token", sender.getLastName());
            dataMap.put("to", recipient.getEmailAddress());
            dataMap.put("type", message.getType());
            dataMap.put("data", data);
            dataMap.put("mid", message.getId());
            dataMap.put("date", message.getTimestamp().toString());
            // to_pub carries the key the payload was encrypted for, so the server can compare it
            // with the current one.
            dataMap.put("to_pub", recipient.getAlias());

            httpClient.sendPost(res, sessionId, dataMap);
            return "";
        }

    }

    /**
     * Posts an "endcall" request with the given uid. Only a "200" answer reaches the listener,
     * with null arguments; every other outcome is logged or ignored.
     */
    public class SendHangUpTask extends AsyncTask {
        String uid;
        User sender;
        User recipient;
        MessageListener callback;

        public SendHangUpTask(String uid, User sender, User recipient, MessageListener callback) {
            this.uid = uid;
            this.sender = sender;
            this.recipient = recipient;
            this.callback = callback;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return sendRequest((User[]) objects);
        }

        protected String sendRequest(User... users) {

            ResponseCallback res = new ResponseCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    Log.d("!!!", "SendHangUpMessagesToOtherPhoneAsync SUCCESS " + result);
                    JSONObject responseJSON;
                    try {
                        responseJSON = new JSONObject(result);
                        String statusStr = responseJSON.getString("status");

                        if (statusStr.equals("200")) {
                            Log.d("!!!", "DH_UPDATE_QUERY_SUCCESS: KEY GÜNCEL");
                            Log.d("!!!", responseJSON + "");

                            if (callback != null) {
                                callback.onMessageDelivered(null, null);
                            }
                        } else if (statusStr.equals("75")) {
                            Log.d("!!!", "SendHangUpMessagesToOtherPhoneAsync RECIPIENT_PUBLIC_CHANGED: KEY GÜNCEL 75");
                            Log.d("!!!", responseJSON + "");
                        } else if (!statusStr.equals("45")) {
                            Log.d("!!!", responseJSON + "");
                        }

                    } catch (JSONException e) {
                        Log.d("!!!", "SendHangUpMessagesToOtherPhoneAsync JSON_PARSE HATASI " + e.getMessage());
                    } catch (Exception e) {
                        Log.d("!!!", "SendHangUpMessagesToOtherPhoneAsync success ERROR " + e.getMessage());
                    }

                }

                @Override
                public void onError(Exception error) {
                    Log.d("!!!", "SendHangUpMessagesToOtherPhoneAsync ERROR " + error.getMessage());
                }
            };

            Map<String, Object> dataMap = new HashMap<String, Object>();
            dataMap.put("task", "endcall");
            dataMap.put("eposta", sender.getEmailAddress());
            dataMap.put("clientid", sender.getFirstName());
            dataMap.put("token", sender.getLastName());
            dataMap.put("to", recipient.getEmailAddress());
            dataMap.put("uid", uid);

            httpClient.sendPost(res, sessionId, dataMap);
            return "";
        }

    }

    /**
     * Same response handling as SendMessagesTask, but used for messages reloaded by
     * sendNewChatMessage. It posts the current time as date and, on a transport error, also queues
     * the message with ChatActions.
     */
    public class RetrySendMessagesTask extends AsyncTask {
        String data;
        Message message;
        User sender;
        User recipient;
        MessageListener callback;
        String messageType;

        public RetrySendMessagesTask(String data, Message message, User sender, User recipient, MessageListener callback) {
            this.data = data;
            this.message = message;
            this.sender = sender;
            this.recipient = recipient;
            this.callback = callback;
            // The type is captured at construction; onPreExecute may replace it before the form is
            // built.
            this.messageType = message.getType();
        }

        @Override
        protected void onPreExecute() {
            // contact and location are posted with type "text"; the message itself keeps its own
            // type.
            if (message.getType().equals("contact") || message.getType().equals("location")) {
                messageType = "text";
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return sendRequest((User[]) objects);
        }

        protected String sendRequest(User... users) {

            ResponseCallback res = new ResponseCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    Log.d("!!!", "SendMessagesToOtherPhoneAsync SUCCESS " + result);
                    JSONObject responseJSON;
                    try {
                        responseJSON = new JSONObject(result);
                        String statusStr = responseJSON.getString("status");

                        if (statusStr.equals("200")) {
                            Log.d("!!!", "SendMessagesToOtherPhoneAsync SUCCESS: KEY GÜNCEL");
                            Log.d("!!!", responseJSON + "");
                            // Here the listener runs before expiresAt and status are updated, so
                            // it sees the message's earlier values; SendMessagesTask sets both
                            // first.
                            if (callback != null) {
                                callback.onMessageDelivered(message, null);
                            }

                            // get expires date from server response
                            String expiresAtStr = responseJSON.getString("date");
                            // set expires date to message
                            message.setExpiresAt(Long.valueOf(expiresAtStr));

                            // update status on memory
                            message.setStatus(100L);

                            syncService.uploadFile(sender, message, null);

                            Conversation conversation = ChatManager.getInstance().getGroupHandler().getConversation(message.getRecipient());

                            // update last message text on memory
                            conversation.setLastMessageText(message.getMimeType());
                            conversation.setPriority(1);
                            // update status on memory
                            conversation.setStatus(100L);

                            ChatManager.getInstance().getGroupHandler().getConversationsListener().onMessageDeleted(conversation, "from_send_message_to_other_phone");

                            SyncEventAdapter messageListener = getMessageListener();

                            if (messageListener != null) {
                                messageListener.onConversationDeleted(message, "from_retry_send_message_to_other_phone");
                            }

                        } else if (statusStr.equals("75")) {
                            Log.d("!!!", "SendMessagesToOtherPhoneAsync RECIPIENT_PUBLIC_CHANGED 75: KEY GÜNCEL");
                            Log.d("!!!", responseJSON + "");
                            // the recipient's public key changed: store the new one and send the message again
                            String key = responseJSON.getString("pub");
                            if (StringUtils.isNotEmpty(key)) {
                                recipient.setAlias(key);
                                User recipientConv = ChatManager.getInstance().getMessageSender().getUser(recipient.getEmail());
                                if (recipientConv != null) {
                                    recipientConv.setAlias(key);
                                    ChatManager.getInstance().getMessageSender().updateUser(recipientConv);
                                }

                                SQLiteDatabase writableDatabase = ChatDatabase.getInstance(context).getWritableDatabase(sender.getPassword());
                                ChatDatabase.getInstance(context).addOrReplaceRecipientPublicKey(writableDatabase, recipient.getEmail(), key);
                                // Resends through sendNewChatMessage, which reloads the message
                                // from the database by id, so the retry sends the stored copy.
                                sendNewChatMessage(recipient, message.getId(), null);
                            }
                        } else if (statusStr.equals("45")) {
                            recipient.setAlias(null);
                            SQLiteDatabase writableDatabase = ChatDatabase.getInstance(context).getWritableDatabase(sender.getPassword());
                            ChatDatabase.getInstance(context).deleteRecipientPublicKeyByEPosta(writableDatabase, recipient.getEmail());
                            callback.onMessageRead(message, null);
                        } else {
                            Log.d("!!!", responseJSON + "");
                        }

                    } catch (JSONException e) {
                        Log.d("!!!", "SendMessagesToOtherPhoneAsync JSON_PARSE HATASI " + e.getMessage());
                    } catch (Exception e) {
                        Log.d("!!!", "SendMessagesToOtherPhoneAsync success ERROR " + e.getMessage());
                    }

                }

                @Override
                public void onError(Exception error) {
                    // set error status
                    message.setStatus(-100L);
                    // Marks the message -100, reports it through the adapter of the handler
                    // ChatManager returns for this recipient, and queues it with ChatActions. The
                    // conversation status is not changed on this path.
                    SyncEventAdapter eventAdapter = ChatManager.getInstance().getConversationHandler(recipient).getMessageListener();
                    eventAdapter.onConversationDeleted(message, "message_send_failed");

                    ChatActions.getInstance().addFailedMessage(message);
                    Log.d("!!!", "SendMessagesToOtherPhoneAsync ERROR " + error.getMessage());
                }
            };


            Map<String, Object> dataMap = new HashMap<String, Object>();
            dataMap.put("task", "send_message");
            dataMap.put("eposta", sender.getEmailAddress());
            dataMap.put("clientid", sender.getFirstName());
            dataMap.put("token", sender.getLastName());
            dataMap.put("to", recipient.getEmailAddress());
            dataMap.put("type", messageType);
            dataMap.put("data", data);
            dataMap.put("mid", message.getId());
            // The date is the current time, not the message timestamp as in SendMessagesTask.
            dataMap.put("date", String.valueOf(System.currentTimeMillis()));
            dataMap.put("to_pub", recipient.getAlias());


            httpClient.sendPost(res, sessionId, dataMap);
            return "";
        }

    }

    /**
     * Main send task. "200" records the expiry date, sets status 100, reports delivery and syncs.
     * "75" stores the new recipient key and resends through sendNewChatMessage. "45" drops the
     * stored key and calls onMessageRead. Transport errors mark the message and conversation -100,
     * except for call messages.
     */
    public class SendMessagesTask extends AsyncTask {
        String data;
        Message message;
        User sender;
        User recipient;
        MessageListener callback;
        String messageType;

        public SendMessagesTask(String data, Message message, User sender, User recipient, MessageListener callback) {
            this.data = data;
            this.message = message;
            this.sender = sender;
            this.recipient = recipient;
            this.callback = callback;
            this.messageType = message.getType();
        }

        @Override
        protected void onPreExecute() {
            // contact and location are posted with type "text"; the JSON inside data still carries
            // the original messagetype.
            if (messageType.equals("contact") || messageType.equals("location")) {
                messageType = "text";
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return sendRequest((User[]) objects);
        }

        protected String sendRequest(User... users) {

            ResponseCallback res = new ResponseCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    Log.d("!!!", "SendMessagesToOtherPhoneAsync SUCCESS " + result);
                    JSONObject responseJSON;
                    try {
                        responseJSON = new JSONObject(result);
                        String statusStr = responseJSON.getString("status");

                        // Only the "date" field is read from a "200" answer; Long.valueOf must
                        // accept it, or the generic catch skips the rest.
                        if (statusStr.equals("200")) {
                            Log.d("!!!", "SendMessagesToOtherPhoneAsync SUCCESS: KEY GÜNCEL");
                            Log.d("!!!", responseJSON + "");
                            // get expires date from server response
                            String expiresAtStr = responseJSON.getString("date");
                            // set expires date to message
                            message.setExpiresAt(Long.valueOf(expiresAtStr));

                            // update status on memory
                            message.setStatus(100L);

                            // Delivery is reported after expiry and status are set, then
                            // uploadFile syncs the message.
                            if (callback != null) {
                                callback.onMessageDelivered(message, null);
                            }

                            syncService.uploadFile(sender, message, null);

                        } else if (statusStr.equals("75")) {
                            Log.d("!!!", "SendMessagesToOtherPhoneAsync RECIPIENT_PUBLIC_CHANGED 75: KEY GÜNCEL");
                            Log.d("!!!", responseJSON + "");
                            // the recipient's public key changed: store the new one and send the message again
                            String key = responseJSON.getString("pub");
                            if (StringUtils.isNotEmpty(key)) {
                                recipient.setAlias(key);
                                User recipientConv = ChatManager.getInstance().getMessageSender().getUser(recipient.getEmail());
                                if (recipientConv != null) {
                                    recipientConv.setAlias(key);
                                    ChatManager.getInstance().getMessageSender().updateUser(recipientConv);
                                }

                                SQLiteDatabase writableDatabase = ChatDatabase.getInstance(context).getWritableDatabase(sender.getPassword());
                                ChatDatabase.getInstance(context).addOrReplaceRecipientPublicKey(writableDatabase, recipient.getEmail(), key);
                                // The new key is saved before the resend, so sendNewChatMessage
                                // encrypts for it.
                                sendNewChatMessage(recipient, message.getId(), null);
                            }
                        } else if (statusStr.equals("45")) {
                            recipient.setAlias(null);
                            SQLiteDatabase writableDatabase = ChatDatabase.getInstance(context).getWritableDatabase(sender.getPassword());
                            ChatDatabase.getInstance(context).deleteRecipientPublicKeyByEPosta(writableDatabase, recipient.getEmail());
                            callback.onMessageRead(message, null);
                        } else {
                            Log.d("!!!", responseJSON + "");
                        }

                    } catch (JSONException e) {
                        Log.d("!!!", "SendMessagesToOtherPhoneAsync JSON_PARSE HATASI " + e.getMessage());
                    } catch (Exception e) {
                        Log.d("!!!", "SendMessagesToOtherPhoneAsync success ERROR " + e.getMessage());
                    }

                }

                @Override
                public void onError(Exception error) {
                    // A call message is sent again once the network is up (ChatActions.addFailedMessage).
                    if ("call".equals(message.getType())) {
                        ChatActions.getInstance().addFailedMessage(message);
                        return;
                    }
                    // set error status
                    message.setStatus(-100L);
                    // Non-call failures mark the message -100 in memory, report it through the
                    // adapter, write -100 into the stored conversation status and copy it onto the
                    // cached conversation.
                    SyncEventAdapter eventAdapter = ChatManager.getInstance().getConversationHandler(recipient).getMessageListener();
                    eventAdapter.onConversationDeleted(message, "message_send_failed");

                    // The database update is keyed by the recipient's email, matching the cached
                    // conversation lookup below.
                    SQLiteDatabase writableDatabase = ChatDatabase.getInstance(context).getWritableDatabase(sender.getPassword());
                    ChatDatabase.getInstance(context).updateConversationStatus(writableDatabase, recipient.getEmail(), -100L);

                    Conversation conversation = ChatManager.getInstance().getGroupHandler().getConversation(recipient.getEmail());
                    if (conversation != null) {
                        conversation.setStatus(-100L);
                        ChatManager.getInstance().getGroupHandler().getConversationsListener().onMessageDeleted(conversation, "from_send_message_to_other_phone");
                    }

                    Log.d("!!!", "SendMessagesToOtherPhoneAsync ERROR " + error.getMessage());
                }
            };


            Map<String, Object> dataMap = new HashMap<String, Object>();
            dataMap.put("task", "send_message");
            dataMap.put("eposta", sender.getEmailAddress());
            dataMap.put("clientid", sender.getFirstName());
            dataMap.put("token", sender.getLastName());
            dataMap.put("to", recipient.getEmailAddress());
            dataMap.put("type", messageType);
            dataMap.put("data", data);
            dataMap.put("mid", message.getId());
            dataMap.put("date", message.getTimestamp().toString());
            dataMap.put("to_pub", recipient.getAlias());


            httpClient.sendPost(res, sessionId, dataMap);
            return "";
        }

    }

    /**
     * Posts the rejoin payload; the answer is only logged, so the message status never changes and
     * the listener is never called.
     */
    public class SendGroupRejoinTask extends AsyncTask {
        /**
         * Read from Config the same way as the outer sessionId.
         */
        final String sessionId = Config.getInstance().getLabel();
        String data;
        Message message;
        User sender;
        User recipient;
        MessageListener callback;

        public SendGroupRejoinTask(String data, Message message, User sender, User recipient, MessageListener callback) {
            this.data = data;
            this.message = message;
            this.sender = sender;
            this.recipient = recipient;
            this.callback = callback;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return sendRequest((User[]) objects);
        }

        protected String sendRequest(User... users) {

            ResponseCallback res = new ResponseCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    Log.d("!!!", "SendGroupInfoMessageToOtherPhoneAsyncForRejoin SUCCESS " + result);
                    JSONObject responseJSON;
                    try {
                        responseJSON = new JSONObject(result);
                        String statusStr = responseJSON.getString("status");

                        if (!statusStr.equals("200")) {
                            Log.d("!!!", responseJSON + "");
                        } else {
                            Log.d("!!!", responseJSON + "");
                        }

                    } catch (JSONException e) {
                        Log.d("!!!", "SendGroupInfoMessageToOtherPhoneAsyncForRejoin JSON_PARSE HATASI " + e.getMessage());
                    } catch (Exception e) {
                        Log.d("!!!", "SendGroupInfoMessageToOtherPhoneAsyncForRejoin success ERROR " + e.getMessage());
                    }

                }

                @Override
                public void onError(Exception error) {
                    Log.d("!!!", "SendGroupInfoMessageToOtherPhoneAsyncForRejoin ERROR " + error.getMessage());
                }
            };

            Map<String, Object> dataMap = new HashMap<String, Object>();
            dataMap.put("task", "send_message");
            dataMap.put("eposta", sender.getEmailAddress());
            dataMap.put("clientid", sender.getFirstName());
            dataMap.put("token", sender.getLastName());
            dataMap.put("to", recipient.getEmailAddress());
            dataMap.put("type", message.getType());
            dataMap.put("data", data);
            dataMap.put("mid", message.getId());
            dataMap.put("date", message.getTimestamp().toString());

            // groupid is added only while ChatGroup.enabled is set; otherwise the group id travels
            // only in the encrypted payload's gid field.
            if (ChatGroup.enabled) {
                dataMap.put("groupid", message.getLocation());
            }

            httpClient.sendPost(res, sessionId, dataMap);
            return "";
        }
    }
}
