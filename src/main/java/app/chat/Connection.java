/*
 * Bundles local chat storage calls and presence requests for one user or chat. Most methods open
 * the SQLCipher database through the ChatDatabase singleton with the account's password. Each then
 * hands that database, with the registered callbacks, to one ChatDatabase method. The network
 * methods instead take credentials from ChatManager's logged user and post a form with a task key
 * to the configured API URL through this Connection's HttpClient. The constructor used decides
 * what can run: database methods need account, the save* methods also need peerAccount, and
 * sendWriting needs recipient. Callbacks must be registered through the setters before the calls
 * that pass them on.
 */
package app.chat;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class Connection {
    /**
     * Handed to every load* and save* method and to reportGlobalSettings; register it with
     * setConversation before those calls.
     */
    SettingsCallback conversation;
    PresenceCallback presence;
    CallCallback chatRoom;
    /**
     * Only stored and returned here; checkOnline reports through its own callback argument
     * instead.
     */
    PresenceUpdateCallback handler;
    Context context;
    private User account;
    String recipient;
    private User peerAccount;
    private HttpClient requestSender;
    /**
     * Timer from the latest checkOnline call, kept so stopPolling can cancel it.
     */
    private Timer pollTimer;
    /**
     * Read from Config once per Connection, when the field initializer runs during construction.
     */
    final String apiUrl =Config.getInstance().getLabel();

    Connection(Context context, User account) {
        this.context = context;
        this.account = account;
        requestSender = new HttpClient(context);
    }

    /**
     * The only constructor that sets peerAccount, which the save* methods read.
     */
    Connection(Context context, User logUser, User chatUser) {
        this.context = context;
        this.account = logUser;
        this.peerAccount = chatUser;
        requestSender = new HttpClient(context);
    }

    /**
     * Leaves account and peerAccount null, so the database methods can't be used on such a
     * Connection; sendWriting reads the recipient set here.
     */
    Connection(Context context, String chatUser) {
        this.context = context;
        this.recipient = chatUser;
        requestSender = new HttpClient(context);
    }

    public PresenceUpdateCallback getHandler() {
        return handler;
    }

    /**
     * Generic so the caller gets back its own subtype, e.g. an activity implementing
     * SettingsCallback can register itself and keep its type.
     */
    public <T extends SettingsCallback> T setConversation(T conversation) {
        this.conversation = conversation;
        return conversation;
    }

    public PresenceCallback setPresence(PresenceCallback presence) {
        this.presence = presence;
        return presence;
    }

    public PresenceUpdateCallback setHandler(PresenceUpdateCallback handler) {
        this.handler = handler;
        return handler;
    }

    public CallCallback setChatRoom(CallCallback chatRoom) {
        this.chatRoom = chatRoom;
        return chatRoom;
    }

    public void clearPresence(PresenceCallback loadPresence) {
        this.presence = null;
    }

    /**
     * Opens a readable database with the account password and passes it with conversation to
     * ChatDatabase. The next four load methods have the same shape and differ in the ChatDatabase
     * method called, and loadSettings also passes chatRoom, so setChatRoom must come first.
     */
    public void loadUnread(){
        SQLiteDatabase readableDatabase = ChatDatabase.getInstance(context).getReadableDatabase(account.getPassword());
        ChatDatabase.getInstance(context).getConversations(readableDatabase, conversation);
    }

    public void loadHistory(){
        SQLiteDatabase readableDatabase = ChatDatabase.getInstance(context).getReadableDatabase(account.getPassword());
        ChatDatabase.getInstance(context).getContacts(readableDatabase, conversation);
    }

    public void loadPresence() {
        SQLiteDatabase readableDatabase = ChatDatabase.getInstance(context).getReadableDatabase(account.getPassword());
        ChatDatabase.getInstance(context).getGroups(readableDatabase, conversation);
    }

    public void loadSettings(){
        SQLiteDatabase readableDatabase = ChatDatabase.getInstance(context).getReadableDatabase(account.getPassword());
        ChatDatabase.getInstance(context).getCalls(readableDatabase, conversation, chatRoom);
    }

    public void loadBlocked(){
        SQLiteDatabase readableDatabase = ChatDatabase.getInstance(context).getReadableDatabase(account.getPassword());
        ChatDatabase.getInstance(context).getGlobalSettings(readableDatabase, conversation);
    }


    /**
     * Sends a new SettingsState to conversation at once with the tag
     * from_globalsettings_constructor; no database is opened.
     */
    public void reportGlobalSettings() {
        SettingsState settingsState = new SettingsState();
        conversation.onAttachmentChanged(settingsState, "from_globalsettings_constructor");
    }


    /**
     * Opens the writable database and passes the account and peer emails with conversation and the
     * extra argument; saveStatus, saveContact and saveStatusCode follow the same pattern with
     * another ChatDatabase method.
     */
    public void saveDraft(String input){
        SQLiteDatabase readableDatabase = ChatDatabase.getInstance(context).getWritableDatabase(account.getPassword());
        ChatDatabase.getInstance(context).loadMoreMessagesAfter(readableDatabase, account.getEmail(), peerAccount.getEmail(), conversation, input);
    }

    public void saveStatus(String status){
        SQLiteDatabase readableDatabase = ChatDatabase.getInstance(context).getWritableDatabase(account.getPassword());
        ChatDatabase.getInstance(context).loadMoreMessages(readableDatabase, account.getEmail(), peerAccount.getEmail(), conversation, status);
    }

    public void saveContact(String meta){
        SQLiteDatabase readableDatabase = ChatDatabase.getInstance(context).getWritableDatabase(account.getPassword());
        ChatDatabase.getInstance(context).loadMessagesAround(readableDatabase, account.getEmail(), peerAccount.getEmail(), conversation, meta);
    }

    public void saveStatusCode(int code){
        SQLiteDatabase readableDatabase = ChatDatabase.getInstance(context).getWritableDatabase(account.getPassword());
        ChatDatabase.getInstance(context).loadMessages(readableDatabase, account.getEmail(), peerAccount.getEmail(), code, conversation);
    }

    /**
     * The wrapper forwards selection events only to a non-null listener, so callers may pass null;
     * DatabaseDeleteTask then runs as an AsyncTask with an empty Context array.
     */
    public void uploadFile(User contact, Message message, IndexListener2 listener){
        IndexListener2 indexListener = new IndexListener2() {
            @Override
            public void onIndexSelected(int position) {
                if (listener != null){
                    listener.onIndexSelected(position);
                }
            }

            @Override
            public void onIndexDeselected(int position) {
                if (listener != null){
                    listener.onIndexDeselected(position);
                }
            }
        };
        DatabaseDeleteTask databaseDeleteTask = new DatabaseDeleteTask(context, contact, message, indexListener);
        databaseDeleteTask.execute(new Context[0]);
    }

    /**
     * From here to countMessages each method opens the writable database with the account password
     * and forwards its arguments to one ChatDatabase method, so account must be set.
     */
    public void queryMessages(String messageId, boolean isGroupChat, ResultCallback callback){
        SQLiteDatabase readableDatabase = ChatDatabase.getInstance(context).getWritableDatabase(account.getPassword());
        ChatDatabase.getInstance(context).deleteMessages(readableDatabase, messageId, isGroupChat, callback);
    }

    public void queryContact(String recipient, ResultCallback listener){
        SQLiteDatabase readableDatabase = ChatDatabase.getInstance(context).getWritableDatabase(account.getPassword());
        ChatDatabase.getInstance(context).clearChat(readableDatabase, recipient, listener);
    }

    public void deleteConversation(String contactEmail) {
        SQLiteDatabase readableDatabase = ChatDatabase.getInstance(context).getWritableDatabase(account.getPassword());
        ChatDatabase.getInstance(context).deleteConversation(readableDatabase, contactEmail);
    }

    public void queryUnreadCount(String receipent, ResultCallback chatRoom){
        SQLiteDatabase readableDatabase = ChatDatabase.getInstance(context).getWritableDatabase(account.getPassword());
        ChatDatabase.getInstance(context).markMessagesRead(readableDatabase, receipent, chatRoom);
    }

    public void savePinDate(String recipient, long pindate){
        SQLiteDatabase readableDatabase = ChatDatabase.getInstance(context).getWritableDatabase(account.getPassword());
        ChatDatabase.getInstance(context).updateChatSettings(readableDatabase, recipient, "pindate", pindate);
    }

    public void deleteMessages(String sender){
        SQLiteDatabase readableDatabase = ChatDatabase.getInstance(context).getWritableDatabase(account.getPassword());
        ChatDatabase.getInstance(context).resetBadgeCount(readableDatabase, sender);
    }

    public int countMessages(){
        SQLiteDatabase readableDatabase = ChatDatabase.getInstance(context).getWritableDatabase(account.getPassword());
        return ChatDatabase.getInstance(context).resetCallsIsNew(readableDatabase);
    }

    /**
     * Starts polling recip's presence; each reply with status 200 becomes a UserPresence for
     * callback, other statuses are dropped and JSON errors are only logged.
     */
    public void checkOnline(String recip,PresenceUpdateCallback callback) {

        ResponseCallback<String> apiCallback = new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    // Parse the JSON response string into an object
                    JSONObject jsonObject = new JSONObject(response);

                    String status = jsonObject.getString("status");
                    if(status.equals("200")){
                        String lastSeen = jsonObject.getString("last_seen");
                        String online=jsonObject.getString("online");
                        // Both values arrive as strings; e.g. last_seen "1700" and online "1" give
                        // UserPresence(1700L, 1).
                        UserPresence userPresence=new UserPresence(Long.valueOf(lastSeen),Integer.valueOf(online));
                        callback.onResult(userPresence);
                    }

                } catch (JSONException e) {
                    Log.d("!!!","isOnline JSON PARSE HATASI");
                }
            }

            @Override
            public void onError(Exception e) {
            }
        };

        // Built once and reused by every tick, so each poll sends the logged user's credentials as
        // they were when checkOnline was called.
        HashMap<String, String> postData = new HashMap<>();
        User loggedUser = ChatManager.getInstance().getLoggedUser();
        postData.put("task", "isonline");
        // The same three credential fields, email address as eposta, first name as clientid and
        // last name as token, go with every post in this class.
        postData.put("eposta", loggedUser.getEmailAddress());
        postData.put("clientid", loggedUser.getFirstName());
        postData.put("token", loggedUser.getLastName());
        postData.put("to", recip);
        pollTimer = new Timer();
        // Delay 0 and period 5000 ms: the first post leaves at once, later ones every five seconds
        // on the Timer's thread, until stopPolling cancels it.
        pollTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                requestSender.sendPost(apiCallback,apiUrl,postData);
            }
        }, 0, 5000);

    }

    /**
     * A single post of task iamonline with status as a decimal string; both callbacks are empty,
     * so the outcome is not reported.
     */
    public void setOnline(int status) {

        ResponseCallback<String> apiCallback = new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
            }

            @Override
            public void onError(Exception e) {
            }
        };

        HashMap<String, String> postData = new HashMap<>();
        User loggedUser = ChatManager.getInstance().getLoggedUser();
        postData.put("task", "iamonline");
        postData.put("eposta", loggedUser.getEmailAddress());
        postData.put("clientid", loggedUser.getFirstName());
        postData.put("token", loggedUser.getLastName());
        postData.put("status", String.valueOf(status));
        requestSender.sendPost(apiCallback, apiUrl, postData);

    }
    public void stopPolling() {

        // A no-op before the first checkOnline call.
        if (pollTimer!=null)
            pollTimer.cancel();
    }

    public void sendWriting() {

        ResponseCallback<String> apiCallback = new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                Log.d("!!!","SET_ONLINE_SUCCESS "+response);

            }

            @Override
            public void onError(Exception e) {
            }
        };

        HashMap<String, String> postData = new HashMap<>();
        User loggedUser = ChatManager.getInstance().getLoggedUser();
        postData.put("task", "writing");
        postData.put("eposta", loggedUser.getEmailAddress());
        postData.put("clientid", loggedUser.getFirstName());
        postData.put("token", loggedUser.getLastName());
        // recipient is set only by the String constructor.
        postData.put("to", this.recipient);
        requestSender.sendPost(apiCallback, apiUrl, postData);

    }

    public void sendReadReceipt( ArrayList <Long> messages,String to) {

        ResponseCallback<String> apiCallback = new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                Log.d("!!!","SET_ONLINE_SUCCESS "+response);

            }

            @Override
            public void onError(Exception e) {
            }
        };

        HashMap<String, String> postData = new HashMap<>();
        User loggedUser = ChatManager.getInstance().getLoggedUser();
        postData.put("task", "message_read");
        postData.put("eposta", loggedUser.getEmailAddress());
        postData.put("clientid", loggedUser.getFirstName());
        postData.put("token", loggedUser.getLastName());
        postData.put("to", to);
        postData.put("date", String.valueOf(Clock.currentTimeMillis()));
        // Ids go as one JSON string from StringUtils.listToJson, dated with Clock's current
        // milliseconds.
        postData.put("mid", StringUtils.listToJson(messages));
        if (!to.contains("@"))
            postData.put("is_group","1");
        requestSender.sendPost(apiCallback, apiUrl, postData);

    }

    /**
     * Handed through queryMessages, queryContact and queryUnreadCount to ChatDatabase; its one
     * method takes an Exception and a data Object.
     */
    public interface ResultCallback {
        void onResult(Exception e, Object data);
    }
}
