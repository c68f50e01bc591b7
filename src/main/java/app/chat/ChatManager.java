/*
 * Acts as the process-wide entry point of the chat layer. start builds one shared ChatManager,
 * records the context, logged user and app id, then creates and starts its cached collaborators;
 * getInstance hands that instance to every other caller. Message sends are routed to one
 * ConversationMessagesHandler per recipient email. Forwarding runs through resolveRecipients,
 * EncryptTask/UploadTask and the SendTask background task, which fans one message out to many
 * recipients. Most other methods build a form map holding the session credentials and a "task"
 * name, POST it to Config's label endpoint through HttpClient, and turn the JSON "status" into
 * calls on a small callback interface.
 */
package app.chat;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.melvarex.dev.ui.chat_groups.activities.NewGroupActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton holding per-recipient handler caches, lazily created collaborators and the server
 * request helpers. The single instance lives in the static instance field, and any method reached
 * through getInstance before start throws.
 */
public class ChatManager {

private static final String TAG = ChatManager.class.getName();
/**
 * Set once by start through setContext, before any collaborator is built, because every lazy
 * getter passes it into the objects it creates.
 */
private Context context;
/**
 * Copied from the static Configuration2.appId during start, so it holds whatever the most recently
 * built Configuration2 stored.
 */
private String appId;

/**
 * Set in start before any init call. getMessageFactory and getFileHandler dereference it directly,
 * and the request helpers read the email, first-name and last-name fields from it.
 */
private User loggedUser;

/**
 * Cached ContactStore, created by getMessageSender and started once in start.
 */
private ContactStore messageSender;
/**
 * Cached GroupManager, created by getMessageFactory; initMessageFactory only calls getListener on
 * it.
 */
private GroupManager messageFactory;
/**
 * Cached SettingsManager, created by getNotificationHandler and started by
 * initNotificationHandler.
 */
private SettingsManager notificationHandler;
/**
 * Cached GlobalSettingsHandler, created by getContactsHandlerImpl and started by
 * initContactHandler.
 */
private GlobalSettingsHandler contactHandler;

/**
 * Replaced on every start call, so handlers cached by an earlier instance are no longer reachable
 * through getInstance.
 */
private static ChatManager instance;
/**
 * Cached MyPresenceHandler, created on first call to getFileHandler; start never creates it.
 */
private MyPresenceHandler fileHandler;
/**
 * Cached CallsHandler, created on first call to getContactHandler.
 */
private CallsHandler contactsHandler;
/**
 * Cached ConversationManager, created on first call to getGroupHandler; the group sync code reads
 * conversations and listeners through it.
 */
private ConversationManager groupHandler;

// recipient ID vs ConversationMessagesHandler
private Map<String, ConversationMessagesHandler> conversationHandlers = new HashMap<String, ConversationMessagesHandler>();

// recipient ID vs PresenceHandler
private Map<String, PresenceHandler> presenceHandlers = new HashMap<String, PresenceHandler>();

/**
 * private constructor
 */
private ChatManager() {}

/**
 * lazy set the context
 */
private void setContext(Context context){
	// Stored as given; nothing here converts it to the application context.
	this.context = context;
}

/**
 *  return the Application Context
 * */
public Context getContext(){
	return this.context;
}

/**
 * Initialise the Manager with user default Configuration
 * @param context current Context
 * @param loggedUser logged user object
 * */
public static void start(Context context, User loggedUser) {
	// Delegates with the app id "default".
	start(context, "default",  loggedUser);
}

/**
 * Initialise the Manager with user custom Configuration
 * @param context current Context
 * @param appId custom application id
 * @param loggedUser logged user object
 * */
public static void start(Context context, String appId,  User loggedUser) {
	// The builder gets only an app id, so the Configuration2 constructor resets the static
	// firebaseUrl and storageBucket to null on this path.
	Configuration2 configuration = new Configuration2.Builder(appId).build();
	// The Configuration2 instance is built only for its side effect of writing the static fields,
	// which the three-argument start then reads.
	start(context, configuration, loggedUser);
	
}
/**
 * Initialise the Manager with a Configuration instance
 * @param context application Context
 * @param configuration configuration  instance
 * @param loggedUser logged user object
 * */
public static void start(Context context, Configuration2 configuration, User loggedUser) {
	
	// The order below matters: the context and logged user must be set before the init calls,
	// because each init goes through a lazy getter that passes getContext() and the logged user
	// into the new object.
	Log.i(TAG, "starting");
	// A fresh instance replaces any earlier one, so the per-recipient handler maps start empty.
	instance = new ChatManager();
	instance.setContext(context);

	// A DefaultTaskHandler is handed to Dispatcher before the collaborators are built.
	Dispatcher.dispatch(new DefaultTaskHandler());

	instance.setLoggedUser(loggedUser);
	// Reads the static field rather than the configuration argument; the two are the same value
	// because the Configuration2 constructor wrote it.
	instance.appId = Configuration2.appId;
	// The sender starts first, then the factory, contact and notification handlers; each getter
	// creates its object only if the field is still null.
	instance.initMessageSender();
	instance.initMessageFactory();
	instance.initContactHandler();
	instance.initNotificationHandler();
}

/**
 * Creates the SettingsManager through its lazy getter and starts it; a second call starts the same
 * cached object again.
 */
private void initNotificationHandler() {
	notificationHandler =  getNotificationHandler();
	notificationHandler.start();
}

/**
 * Creates the GlobalSettingsHandler through its lazy getter and starts it; public, so callers can
 * restart it after start.
 */
public void initContactHandler() {
	contactHandler = getContactsHandlerImpl();
	contactHandler.start();
}

/**
 * Creates the ContactStore through its lazy getter and starts it.
 */
public void initMessageSender(){
	messageSender = getMessageSender();
	messageSender.start();
}

/**
 * Unlike the other init methods, this calls getListener on the cached GroupManager instead of a
 * start method, and discards the returned value.
 */
private void initMessageFactory(){
	messageFactory = getMessageFactory();
	messageFactory.getListener();
}

// Return the ChatManager instance
public static ChatManager getInstance() {
	// Guard for calls made before start; it throws instead of returning null, so callers never
	// need a null check.
	if(instance == null){
		throw new RuntimeException("instance cannot be null. call start first.");
	}
	return instance;
}

/** 
 * get the ConversationMessagesHandler for a recipient
 * @param recipient - The recipient
 * @return ConversationMessagesHandler instance
 * */
public ConversationMessagesHandler getConversationHandler(User recipient) {

	// Handlers are cached by recipient email, so two User objects with the same email share one
	// handler. For example, two calls for "a@x" create one handler and return it twice.
	Log.d("!!!", "311 - 2");
	String recipientId = recipient.getEmail();
	Log.d(TAG, "Getting ConversationMessagesHandler for recipientId "+ recipientId);
	//check if the recipientId key is already present in the Map
	if(conversationHandlers.containsKey(recipientId)){
		Log.i(TAG, "ConversationMessagesHandler for recipientId "+ recipientId+ " already inizialized. Return it");
		// return the Handler instance 
		return conversationHandlers.get(recipientId);
	} else { 
		
		// The new handler captures the app id, logged user and context current at creation time;
		// later changes to those fields do not reach handlers that already exist.
		ConversationMessagesHandler conversationHandler = new ConversationMessagesHandler(getAppId(), getLoggedUser(), recipient, getContext());
		conversationHandlers.put(recipientId, conversationHandler);
		Log.i(TAG, "ConversationMessagesHandler for recipientId "+ recipientId+ " created.");

		return conversationHandler;
	}
}


/** 
* get the PresenceHandler for a recipient
* @param recipientId - The recipient ID
* @return PresenceHandler instance
* */
public PresenceHandler getPresenceHandler(String recipientId) {

	// Same caching scheme as getConversationHandler, but keyed by the raw id string passed in
	// rather than by a User's email.
	Log.d(TAG, "Getting PresenceHandler for recipientId "+ recipientId);
	//check if the recipientId key is already present in the Map
	if(presenceHandlers.containsKey(recipientId)){
		Log.i(TAG, "PresenceHandler for recipientId "+ recipientId+ " already inizialized. Return it");
		// return the Handler instance 
		return presenceHandlers.get(recipientId);
		
	} else { //otherwise instantiate and create a new PresenceHandler instance
		
		
		// Created on first request for an id and kept for the life of this ChatManager instance.
		PresenceHandler presenceHandler = new PresenceHandler(getAppId(),  recipientId, getContext());
		
		presenceHandlers.put(recipientId, presenceHandler);
		Log.i(TAG, "PresenceHandler for recipientId "+ recipientId+ " created.");

		return presenceHandler;
	}
}


/** 
* get the ContactHandler 
* @return ContactHandler instance
* */
public CallsHandler getContactHandler() {
		
	// Lazy getter: the CallsHandler is built once with the current app id, logged user and
	// context, then reused.
	if (contactsHandler != null )
		return contactsHandler;
	/** create a new ContactsHandler instance */
	contactsHandler = new CallsHandler(getAppId(), getLoggedUser() , getContext());
	
	return contactsHandler;
}

/**
 * Lazy getter for the ConversationManager that the group sync methods use to find conversations
 * and reach the conversations listener.
 */
public ConversationManager getGroupHandler() {

	if (groupHandler != null )
		return groupHandler;
	/** create a new GroupsHandler instance */
	groupHandler = new ConversationManager(getAppId(), getLoggedUser(), getContext());

	return groupHandler;
}


/**
 * Lazy getter used by initNotificationHandler; it builds the SettingsManager from the logged user
 * and context only.
 */
public SettingsManager getNotificationHandler() {

	if (notificationHandler != null )
		return notificationHandler;
	/** create a new NotificationHandler instance */
	notificationHandler = new SettingsManager(getLoggedUser(), getContext());

	return notificationHandler;
}

/**
 * Lazy getter used by initContactHandler; it builds the GlobalSettingsHandler from the logged user
 * and context only.
 */
public GlobalSettingsHandler getContactsHandlerImpl() {

	if (contactHandler != null )
		return contactHandler;
	/** create a new ContactsHandler instance */
	contactHandler = new GlobalSettingsHandler(getLoggedUser(), getContext());

	return contactHandler;
}


/**
 * getter for ContactStore instance
 * @return ContactStore instance
 * */
public ContactStore getMessageSender() {
	// Lazy getter; the ContactStore receives the static Configuration2.firebaseUrl, which is null
	// when start was called with only an app id.
	if (messageSender != null )
		return messageSender;
	// create a new instance 
	messageSender = new ContactStore (Configuration2.firebaseUrl, getAppId(), getLoggedUser(), getContext());

	return messageSender;
}

/**
 * getter for GroupManager instance
 * @return GroupManager instance
 * */
public GroupManager getMessageFactory() {
	// Lazy getter; it reads loggedUser.getEmail() directly, so it throws if called before
	// setLoggedUser.
	if (messageFactory != null )
		return messageFactory;
		// create a new instance 
	messageFactory = new GroupManager (Configuration2.firebaseUrl, getAppId(), loggedUser.getEmail(), loggedUser, getContext());

	return messageFactory;
}

/** 
* get the FileHandler
* @return FileHandler instance
* */
public MyPresenceHandler getFileHandler() {

	// Lazy getter for MyPresenceHandler, built from the static firebaseUrl, app id, logged user
	// email and context.
	if (fileHandler != null )
		return fileHandler;

	fileHandler 	= new MyPresenceHandler (Configuration2.firebaseUrl,  getAppId(), getLoggedUser().getEmail(), getContext());

	return fileHandler;
}


/**
 * Allow to build and store Configuration for Chat Manager instance
 * */
public static final class Configuration2 {
	/**
	 * Holds the configuration values in static fields, so building any Configuration2 overwrites
	 * the values that every later reader sees.
	 */
	private static final String TAG = Configuration2.class.getName();

	/**
	 * Static and public: start and the lazy getters read them directly instead of through an
	 * instance.
	 */
	public static String appId, firebaseUrl, storageBucket;

	/**
	 * Assign the builder instance
	 * @param builder The builder instance to inject
	 * */
	public Configuration2(Builder builder){

		Log.v(TAG, "Configuration constructor called");
		// Copies every builder field, including nulls, so fields the builder never set are
		// cleared.
		appId 			= builder.appId;
		firebaseUrl = builder.firebaseUrl;
		storageBucket 		= builder.storageBucket;
	}

	/** This class represents builder tailored for configuration */
	public static final class Builder {
		private static final String TAG = ChatManager.Configuration2.Builder.class.getName();
		/**
		 * Default to null until firebaseUrl or storageBucket is called on the builder.
		 */
		private String appId, firebaseUrl, storageBucket;

		/**
		 * Initialize builder with the application ID.
		 * The other 'builder' methods can be used to set the remaining values
		 * @param appId The application ID
		 * */
		public Builder(String appId){
			// The app id is the only required value; the other setters return this so calls can be
			// chained before build.
			Log.d(TAG, "Configuration.Builder: appId = " + appId);
			this.appId = appId;
		}

		/**
		 * Configure a firebaseUrl for Chat Manager
		 * @param firebaseUrl The Firebase Url.
		 * @return MessageManager's  configuration builder
		 * */
		public Builder firebaseUrl(String firebaseUrl){
			Log.d(TAG, "Configuration.Builder.firebaseUrl: firebaseUrl = " + firebaseUrl);
			this.firebaseUrl = firebaseUrl;
			return this;
		}

		/**
		 * Configure a storageReference for Chat Manager
		 * @param storageBucket The Firebase Storage Reference.
		 * @return MessageManager's  configuration builder
		 * */
		public Builder storageBucket(String storageBucket){
			Log.d(TAG, "Configuration.Builder.storageReference: storageBucket = " + storageBucket);
			this.storageBucket = storageBucket;
			return this;
		}

		/**
		 * Build the configuration for Chat Manager
		 * @return The configuration for Chat Manager
		 * */
		public Configuration2 build(){
			Log.d(TAG, "Configuration.build");
			// Each build call runs the constructor, which rewrites the three static fields.
			return new Configuration2(this);
		}
	}
}

/**
 * Null until start has run setLoggedUser.
 */
public User getLoggedUser() {
	return loggedUser;
}

/**
 * Logs loggedUser.toString(), so a null argument throws here.
 */
public void setLoggedUser(User loggedUser) {
	this.loggedUser = loggedUser;
	Log.d(TAG, "ChatManager.setloggedUser: loggedUser == "+loggedUser.toString());
}

// getter for appId
public String getAppId() {
	// Logs on every call; it is called once per handler created and once per outgoing message, so
	// the log grows with traffic.
	Log.d(TAG, "getAppId");
	return appId;
}
 
/**
 * Looks up or creates the recipient's handler and delegates; the metadata map is not passed on.
 */
public void sendDeleteMessages(User recipient, List messages, Map metadata, final MessageListener listener) {
	getConversationHandler(recipient).sendDeleteMessages(recipient, messages, listener);
}
 
/**
 * Delegates only the recipient, text and listener; metadata is not forwarded.
 */
public void sendNewChatMessage(User recipient, String text, Map metadata, final MessageListener listener) {
	getConversationHandler(recipient).sendNewChatMessage(recipient, text, listener);
}
 
/**
 * The log line reads the mime type from the message, so a null message throws before the handler
 * is reached.
 */
public void resendMessage(User recipient, Message message, String text, MessageListener listener){
	
	Log.d(TAG, "sending location message to recipientId : "+recipient.getEmail()+", recipientFullName: "+recipient.getDisplayName()+" with text : "+message.getMimeType());
	getConversationHandler(recipient).resendMessage(recipient, message, text, listener);
}
 
 
/**
 * Send a text message to a recipient
 * @param recipient recipient object
 * @param text message
 * */
public void sendPreviewMessage(User recipient,  String text, String type, Map metadata, String filePath, final MessageListener listener){
	
	// Note the argument order: the handler receives filePath before text, unlike this method's own
	// parameter order.
	Log.d(TAG, "sending text message to recipientId : "+recipient.getEmail()+", recipientFullName: "+recipient.getDisplayName()+" with text : "+text+" and metadata : "+metadata);
	getConversationHandler(recipient).sendPreviewMessage(recipient, filePath, text, type, metadata, listener);
}

 
/**
 * Send a text message to a recipient
 * @param recipient recipient object
 * @param text message
 * */
public void sendFileMessage(User recipient,  String text, String type, Map metadata, String filePath, final MessageListener listener){
	
	// Same argument reordering as sendPreviewMessage: filePath moves ahead of text when passed to
	// the handler.
	Log.d(TAG, "sending text message to recipientId : "+recipient.getEmail()+", recipientFullName: "+recipient.getDisplayName()+" with text : "+text+" and metadata : "+metadata);
	getConversationHandler(recipient).sendFileMessage(recipient, filePath, text, type, metadata, listener);
}
 
/**
 * Send a text message to a recipient
 * @param recipient recipient object
 * @param text message
 * */
public void sendCallMissedMessage(User recipient,  String text, String type, Map metadata, String filePath, final MessageListener listener){
	
	// Delegates without logging; the handler receives filePath before text.
	getConversationHandler(recipient).sendCallMissedMessage(recipient, filePath, text, type, metadata, listener);
}

 
/**
 * Send a text message to a recipient
 * @param recipient recipient object
 * @param text message
 * */
public void sendInvitationMessage(User recipient,  String text, String type, Map metadata, String filePath, final MessageListener listener){
	
	// The handler receives filePath before text, as in the other send methods.
	Log.d(TAG, "sending call invitation message to recipientId : "+recipient.getEmail()+", recipientFullName: "+recipient.getDisplayName()+" with text : "+text+" and metadata : "+metadata);
	getConversationHandler(recipient).sendInvitationMessage(recipient, filePath, text, type, metadata, listener);
}


/**
 * Send a text message to a recipient
 * @param recipient recipient object
 * @param text message
 * */
public void sendInvitationTextMessage(User recipient,  String text, String type, Map metadata, String filePath, final MessageListener listener){
	
	// Mirrors sendInvitationMessage but calls the handler's text variant.
	Log.d(TAG, "sending call invitation message to recipientId : "+recipient.getEmail()+", recipientFullName: "+recipient.getDisplayName()+" with text : "+text+" and metadata : "+metadata);
	getConversationHandler(recipient).sendInvitationTextMessage(recipient, filePath, text, type, metadata, listener);
}



/**
 * Delete the chat messages from the recipient's device
 * @param recipient recipient object
 * @param messages list of selected messages
 * @param listener - the Message Listener
 * */
 
public void deleteMessagesForAll(User recipient, List messages,  final MessageListener listener) {
	// Only the messages and listener go to the handler; the recipient selects which cached handler
	// runs.
	getConversationHandler(recipient).deleteMessagesForAll(messages, listener);
}

 
/**
 * Send a group message
 * @param recipient recipient object
 * @param type message type
 * @param text message
 * @param metadata the metadata map
 */
public void sendGroupMessage(User recipient,  String type, String text, Map metadata, final MessageListener listener){
	
	// The handler always receives "deletemember" as its path, whatever type is passed in.
	String path = "deletemember";
	getConversationHandler(recipient).sendGroupMessage(recipient, path, type, text, metadata, listener);
}

/**
 * Send a image message to a recipient
 * @param path - the image Path
 * @param recipient - recipient object
 * @param thumbnail - image thumbnail
 * @param mimeType - image mime type
 * @param metadata - message metadata
 * @param listener - MessageListener listening to events about the message
 * @return The message object
 * */
public Message sendImageMessage(String path, User recipient, byte[] thumbnail, String mimeType, String text, Map metadata, final MessageListener listener){
	// The only send method here that returns the Message produced by the handler.
	return getConversationHandler(recipient).sendImageMessage(recipient, path, thumbnail, mimeType, text, metadata, listener);
}




/**
 * Send a group add member message to a recipient
 * */
public void sendGroupAddMemberMessage(ChatGroup group,  String path, User recipient, String type, Map metadata, final MessageListener  listener){
	
	// The group is passed after the path, reversing this method's own parameter order.
	getConversationHandler(recipient).sendGroupAddMemberMessage(recipient, path, group, type, metadata, listener);
}

/**
 * Send a group invite message to a recipient
 * */
public void sendGroupInviteMessage(ChatGroup group,  String path, User recipient, String type, Map metadata, final MessageListener  listener){
	// Also passes this manager's context, which the other group call does not.
	getConversationHandler(recipient).sendGroupInviteMessage(recipient, path, group, type, metadata, context, listener);
}


/**
 * Send a forwarded file message to a recipient
 * */
public void sendForwardedFileMessage(String path, User recipient, byte[] thumbnail, String mime, Map metadata, final NotificationContent fileInfo, final MessageListener  listener){
	
	// Unboxes "is_downloaded", so the metadata map must hold an Integer under that key; a missing
	// key throws NullPointerException and any other type throws ClassCastException before the send
	// is delegated.
	int is_downloaded = (int)metadata.get("is_downloaded");
	getConversationHandler(recipient).sendForwardedFileMessage(recipient, path, thumbnail, mime, metadata, fileInfo, listener);
}

/**
 * Pure delegation to the recipient's cached handler, with every argument passed through unchanged.
 */
public void forwardMessage(final Message message, NotificationContent fileInfo, final Map<String, Object> metadata, User recipient, String type, final MessageListener listener) {

		getConversationHandler(recipient).forwardMessage(message, fileInfo, metadata, recipient, type, listener);
}


/**
 * Send a text message to a recipient
 * @param recipient recipient object
 * @param text message
 * */
public void sendTextMessage(User recipient,  String text, String type, String path, Map metadata, final MessageListener listener){
	
	getConversationHandler(recipient).sendTextMessage(recipient, text, type, path, metadata, listener);
}


/**
 * Send a message of the given type ("text", "call" ...) to a recipient on the given channel
 * ("direct" or "group")
 * */
public void sendMessage(User recipient, String text, String channelType, Map metadata, String messageType, final MessageListener listener){
	// Passes channelType and messageType to the handler's sendTextMessage in the order shown,
	// which differs from this method's own parameter order.
	getConversationHandler(recipient).sendTextMessage(recipient, channelType, messageType, text, metadata, listener);
}

/**
 * Get the instance of conversationMap
 * @return HashMap of ConversationMessagesHandler instances
 * */

public Map getConversationMap() {
	// Returns the live map rather than a copy, so changes by callers affect which handlers
	// getConversationHandler later returns.
	return this.conversationHandlers;
}

/**
 * Read-only lookup: unlike getPresenceHandler it never creates a handler, and returns null when
 * the receiver has none.
 */
public PresenceHandler findPresenceHandler(String receiver){

	PresenceHandler presenceHandler = null;

	Iterator<Map.Entry<String, PresenceHandler>> iterator = presenceHandlers.entrySet().iterator();
	while (iterator.hasNext()) {

		Map.Entry<String,PresenceHandler> entry = iterator.next();
		String key = entry.getKey();
		// Map keys are unique, so at most one entry matches; the loop still visits every entry.
		if (key.equals(receiver))
			presenceHandler = entry.getValue();

	}
	return presenceHandler;
}

/**
 * Callback for updateProfile. onSuccess receives the literal "200"; onError receives either the
 * server's reason or the transport exception and its message.
 */
public interface ProfileCallback2 {

	public void onSuccess(String result);

	public void onError(Exception result, String reason);

}

/**
 * Sends an "update_group" request that sets one caller-chosen field on a group: the key argument
 * becomes a form field name whose value is data. For example, key "topic" with data "Team" adds
 * topic=Team.
 */
public void updateGroupProfile(String groupId, String key, String data, final ProfileCallback callback) {

	String task = "update_group";
	// Credentials come from the ServiceLocator session user rather than from this manager's
	// loggedUser field.
	User mainUser = ServiceLocator.getInstance().getSession();

	HttpClient requestManager = new HttpClient(context);

	String serverEndpoint = Config.getInstance().getLabel();

	// Turns the JSON reply into ProfileCallback calls. A status of "200" yields onSuccess("200");
	// any other status yields onError with the server's "reason".
	ResponseCallback callback2 = new  ResponseCallback<String>() {
		@Override
		public void onSuccess(String result) {
			Log.d("!!!","PROFILE_UPDATE CALLBACK"+result);
			try {
				JSONObject jsonObject = new JSONObject(result);

				String status = jsonObject.getString("status");
				// The status is compared as a string, so a numeric 200 in the JSON still matches
				// because getString converts numbers to text.
				if (status.equals("200")) {

					Log.d("!!!","GOT RESPONSE FROM PROFILE_UPDATE_CALLBACK: "+ jsonObject);
					callback.onSuccess("200");
				}
				else {

					// If the reply lacks "reason" or is not JSON, the JSONException is caught and
					// only logged, so the caller's callback receives no call at all.
					String reason = jsonObject.getString("reason");
					callback.onError(new Exception(reason), reason);
				}

			} catch (JSONException jsonEx) {
				Log.d("!!!","PROFILE_UPDATE JSON PARSE HATASI");
			}
		}

		/*
		 * Interface to call to receive the  callback
		 * */
		@Override
		public void onError(Exception result) {

			Log.e("!!!","PROFILE_UPDATE CALLBACK ERROR ", result);
			callback.onError(result, result.getMessage());

		}
	};

	// Common credential fields: eposta is the email address, while clientid and token are taken
	// from the session user's first-name and last-name fields.
	Map queryParamsMap = new HashMap();
	queryParamsMap.put("task", task);
	queryParamsMap.put("eposta", mainUser.getEmailAddress());
	queryParamsMap.put("clientid", mainUser.getFirstName());
	queryParamsMap.put("token", mainUser.getLastName());
	queryParamsMap.put("groupid", groupId);
	queryParamsMap.put(key, data);

	Log.d("!!!","query: "+queryParamsMap.get("task"));

	// Asynchronous; the outcome arrives only through callback2.
	requestManager.sendPost(callback2, serverEndpoint, queryParamsMap);
}


/**
 * Callback for updateGroupProfile, with the same meaning as ProfileCallback2.
 */
public interface ProfileCallback {

	public void onSuccess(String result);

	public void onError(Exception result, String reason);

}


/**
 * Sends a "profil_edit" request naming the edited field and carrying its new value under that same
 * name. For example, field "status" and subfield "busy" send field=status and status=busy.
 */
public void updateProfile(String field, String subfield, final ProfileCallback2 callback) {

	String task = "profil_edit";
	
	User mainUser = ServiceLocator.getInstance().getSession();

	HttpClient requestManager = new HttpClient(context);

	String serverEndpoint = Config.getInstance().getLabel();

	ResponseCallback callback2 = new  ResponseCallback<String>() {
		@Override
		public void onSuccess(String result) {
			Log.d("!!!","PROFILE_UPDATE CALLBACK"+result);
			try {
				JSONObject jsonObject = new JSONObject(result);
				
				String status = jsonObject.getString("status");
				if (status.equals("200")) {
					
					Log.d("!!!","GOT RESPONSE FROM PROFILE_UPDATE_CALLBACK: "+ jsonObject);
					callback.onSuccess("200");
					
				}
				else {

					String reason = jsonObject.getString("reason");
					callback.onError(new Exception(reason), reason);
				}

			} catch (JSONException jsonEx) {
				Log.d("!!!","PROFILE_UPDATE JSON PARSE HATASI");
			}
		}

		/**
		 * Interface to call to receive the  callback
		 * */
		@Override
		public void onError(Exception result) {
			
			Log.e("!!!","PROFILE_UPDATE CALLBACK ERROR ", result);
			callback.onError(result, result.getMessage());

		}
	};

	Map queryParamsMap = new HashMap();
	queryParamsMap.put("task", task);
	queryParamsMap.put("eposta", mainUser.getEmailAddress());
	queryParamsMap.put("clientid", mainUser.getFirstName());
	queryParamsMap.put("token", mainUser.getLastName());
	queryParamsMap.put("field", field);
	// Uses field as a second key, so a field called "task", "eposta", "clientid", "token" or
	// "field" would overwrite a value placed above.
	queryParamsMap.put(field, subfield);

	Log.d("!!!","query: "+queryParamsMap.get("task"));

	requestManager.sendPost(callback2, serverEndpoint, queryParamsMap);
}


/**
 * Forward a message to the given recipient ids
 * */
public void forwardMessages(final Message message, ArrayList<String> recipientIds, User recipient, final MessageCallback callback) {

	// Reports readiness with a null message before any work starts, so the caller is notified
	// immediately rather than when sends complete.
	if (callback != null) {
		callback.onMessageReady((Message) null);
	}

	// Shared by every recipient send: SendTask.onPreExecute adds file fields to this same map, and
	// the location and forwarded branches add file_id.
	final Map params = new HashMap();
	// Own messages carry a forward id only when they were themselves forwarded, i.e. have a
	// non-empty forward source (sendTextMessage keeps the forward id in thumbnailUrl). Messages
	// from others always carry their own id as forwardid.
	if (StringUtils.isNotEmpty(message.getSender()) && message.getSender().equals(this.loggedUser.getEmailAddress())) {
		if (StringUtils.isNotEmpty(message.getThumbnailUrl())) {
			String messageId = message.getId();
			if (messageId != null) {
				params.put("forwardid", messageId);
			}
		}
	}
	else {
		String messageId = message.getId();
		if (messageId != null) {
			params.put("forwardid", messageId);
		}
	}
	// Stored as an Integer, which is the type that SendTask's third constructor and
	// sendForwardedFileMessage unbox with an (int) cast.
	params.put("is_downloaded", 1);

	// Recipients are resolved asynchronously: ids containing "@" are looked up on the server and
	// the rest are treated as local group ids. A resolution error is swallowed, so the callback
	// never hears about it.
	ChatManager.getInstance().resolveRecipients(context, recipientIds, new RecipientsCallback() {
		@Override
		public void onSuccess(User[] users) {
			new SendTask(params, message, null, callback).execute(users);
		}

		@Override
		public void onError(Exception result) {

		}
	});
}


/**
 * Progress hooks for encryptForwardedFile, called in this order: onStatus("crypto_started"),
 * onFirstChunk once chunk 1 is ready, onStatus("crypto_finished"), and finally onEncrypted with
 * the collected parts.
 */
public interface ForwardCryptoCallback {

	void onFirstChunk();

	void onEncrypted(User fileOwner, String[] parts, String ownerId, Long timestamp, NotificationContent fileInfo);

	void onStatus(String status);

}

/**
 * Encrypt a forwarded file and collect its encrypted parts
 * */
public void encryptForwardedFile(Message message, ArrayList<String> recipientIds, User recipient, byte[] fileBytes, final ForwardCryptoCallback callback) {

	// Encrypts the file bytes into message.getWidth() parts without uploading them; the encrypted
	// parts and owner are handed back through onEncrypted.
	User loggedUser = ChatManager.getInstance().getLoggedUser();
	SQLiteDatabase dbWrite = ChatDatabase.getInstance(context).getWritableDatabase(loggedUser.getPassword());
	ByteArrayInputStream inputStream = new ByteArrayInputStream(fileBytes);
	// The array size comes from the message's width, so width must already hold the part count; a
	// chunk numbered beyond it would throw ArrayIndexOutOfBoundsException.
	final String[] parts = new String[message.getWidth()];

	// Reuses the temp forwarded record stored for this message id, or creates a fresh temp record
	// when none is stored.
	NotificationContent info = ChatDatabase.getInstance(context).getTempForwardedGroup(dbWrite, message.getId());
	if (info == null) {
		info = GroupManager.createTempMessage(message.getId());
	}

	// The owner identity is taken from the temp record: its id becomes the email, its public key
	// the alias and its display name the occupation.
	User fileOwner = new UserAccount();
	fileOwner.setEmail(info.getId());
	fileOwner.setAlias(info.getPublicKey());
	fileOwner.setOccupation(info.getDisplayName());

	if (callback != null) {
		callback.onStatus("crypto_started");
	}

	final NotificationContent fileInfo = info;
	// Runs encryption in the background with an empty byte[][] argument. Chunk results arrive
	// through onChunkReady, and onFinished fires after the chunks.
	new EncryptTask(context, fileOwner, inputStream, info.getId(), message, true, new EncryptTask.UploadListener() {
		@Override
		public void onFinished(String result) {
			Log.d("!!!", "temp_forwarded_messages onSuccess: " + result);
			if (callback != null) {
				callback.onStatus("crypto_finished");
			}
			// The owner passed to onEncrypted carries only the email; alias and occupation are not
			// copied from the fileOwner used for encryption.
			long timestamp = DateHelper.currentTimeMillis();
			User owner = new UserAccount();
			owner.setEmail(fileInfo.getId());
			if (callback != null) {
				callback.onEncrypted(owner, parts, fileInfo.getId(), Long.valueOf(timestamp), fileInfo);
			}
		}

		@Override
		public void onChunkReady(String completed, String total, String part) {
			Log.d("!!!", "completed: " + completed + " / " + total + " (completed / total)");
			// Chunk numbers are 1-based strings, so chunk "1" is stored at parts[0] and chunk "3"
			// at parts[2].
			int index = Integer.valueOf(completed).intValue() - 1;
			parts[index] = part;
			// Fires once, when the chunk numbered 1 arrives.
			if (Integer.valueOf(completed).intValue() == 1) {
				callback.onFirstChunk();
			}
		}
	}).execute(new byte[0][]);
}

/**
 * Encrypt a forwarded file and upload its parts
 * */
public void uploadForwardedFile(final Message message, final NotificationContent fileInfo, byte[] fileBytes, final FileSendCallback callback) {

	// As in forwardMessages, readiness is reported with a null message before any work begins.
	if (callback != null) {
		callback.onMessageReady((Message) null);
	}

	User loggedUser = ChatManager.getInstance().getLoggedUser();
	SQLiteDatabase dbWrite = ChatDatabase.getInstance(context).getWritableDatabase(loggedUser.getPassword());
	// Clears file parts stored earlier for this message id, so a repeated upload starts from an
	// empty set.
	ChatDatabase.getInstance(context).clearFileParts(dbWrite, message.getId());

	ByteArrayInputStream inputStream = new ByteArrayInputStream(fileBytes);
	// Ceiling division by 262144 (1024 * 256, the same part size that onPreExecute sends as
	// filepartitionsize); a ByteArrayInputStream reports its full length from available(). For
	// example, 600000 bytes gives (600000 + 262143) / 262144 = 3 parts, and exactly 524288 bytes
	// gives 2 parts.
	int partCount = (inputStream.available() + 262144 - 1) / 262144;
	// Recording the count in the width lets later steps that read message.getWidth(), such as the
	// "partcount" field in SendTask.onPreExecute, agree with the number of parts.
	message.setWidth(partCount);
	final String[] parts = new String[partCount];

	// The upload identity comes from fileInfo: its id becomes the email, its public key the alias
	// and its display name the occupation.
	User fileOwner = new UserAccount();
	fileOwner.setEmail(fileInfo.getId());
	fileOwner.setAlias(fileInfo.getPublicKey());
	fileOwner.setOccupation(fileInfo.getDisplayName());

	// Unlike the other callback calls in this method, this one runs without a null check, so a
	// null callback throws here.
	callback.onStatus("crypto_started");

	// The upload is chained inside onFinished, so it starts only after encryption has filled the
	// parts array.
	new EncryptTask(context, fileOwner, inputStream, fileInfo.getId(), message, true, new EncryptTask.UploadListener() {
		@Override
		public void onFinished(String result) {
			Log.d("!!!", "temp_forwarded_messages onSuccess: " + result);
			if (callback != null) {
				callback.onStatus("crypto_finished");
			}
			long timestamp = DateHelper.currentTimeMillis();
			User owner = new UserAccount();
			owner.setEmail(fileInfo.getId());

			// Uploads the encrypted parts as the owner identified by fileInfo's id, with the
			// message type and a fresh timestamp; it is started with a single Integer 0 argument.
			new UploadTask(context, owner, message.getType(), parts, timestamp, fileInfo.getId(), true, new UploadTask.ProgressListener() {
				@Override
				public void onSuccess(String response) {
					Log.d("!!!", "message sent over NETWORK " + response);
					FileUtils.cleanUp();
					callback.onFinished((ArrayList) null);
				}

				@Override
				public void onFailure() {
					Log.d("!!!", "message failure over NETWORK ");
					callback.onFailed();
				}

				@Override
				public void onProgress(int completed, int total) {
					Log.d("!!!", "message onProgress over NETWORK ");
					Log.d("!!!", "completed: " + completed + " total: " + total);
					// Progress is reported as a percentage string. For example, 3 of 4 parts
					// completed gives "75.0".
					callback.onStatus(String.valueOf((double) completed / total * 100.0));
				}
			}).execute(new Integer[]{Integer.valueOf(0)});
		}

		@Override
		public void onChunkReady(String completed, String total, String part) {
			Log.d("!!!", "completed: " + completed + " / " + total + " (completed / total)");
			// Stores chunk "n" at parts[n - 1], filling the array that the upload in onFinished
			// sends.
			int index = Integer.valueOf(completed).intValue() - 1;
			parts[index] = part;
		}
	}).execute(new byte[0][]);
}


/**
 * Used by SendTask. Its listeners forward a handler's onMessageError to onMessageReady and
 * onMessageDelivered to onMessageFailed, and call onUsers once every recipient has reported
 * through onMessageError.
 */
public interface  MessageCallback<T> {
	
	void onMessageReady(Message message);

	void onUsers(User[] recipients);

	void onMessageFailed(Message message);
	
}

/**
 * Background task that sends one message or group action to every recipient passed to execute. The
 * action string picks the branch in sendMessages, and onPreExecute adds file fields to the shared
 * params map first.
 */
public static class SendTask extends AsyncTask {

	@Override
	protected Object doInBackground(Object[] rows) {

		// execute(users) on this raw AsyncTask passes the User[] itself as the parameter array,
		// which is why the cast back to User[] succeeds.
		return sendMessages((User[]) rows);


	}

	@Override
	protected void onPostExecute(Object result) {

		// sendMessages always returns a String, so this cast holds.
		finish((String) result);

	}

	/**
	 * Null when the task is built with the group constructor.
	 */
	Message message;
	/**
	 * Selects the branch in onPreExecute and in sendMessages.
	 */
	String action;
	private FileSendCallback fileCallback;
	private MessageCallback messageCallback;
	private byte[] encryptionKey;
	/**
	 * Shared with the caller and changed in place by onPreExecute and sendMessages.
	 */
	Map params;
	private ChatGroup group;
	/**
	 * Passed as the type argument to sendGroupAddMemberMessage and sendGroupInviteMessage.
	 */
	String groupType;
	private NotificationContent fileInfo;

	/**
	 * Forwarding constructor: the action is the message's own type, so message must not be null.
	 */
	public SendTask(Map params, Message message, byte[] encryptionKey, MessageCallback callback) {
		this.params = params;
		this.message  = message;
		this.action = message.getType();
		this.encryptionKey = encryptionKey;
		this.messageCallback = callback;
	}

	/**
	 * Group constructor: it sets no message, so the action must be one, such as "addmember" or
	 * "rejoin", whose branches never read the message field.
	 */
	public SendTask(Map params, ChatGroup message,  String path, String action, MessageCallback callback) {
		this.params = params;
		this.group = message;
		this.groupType = path;
		this.action = action;
		this.messageCallback = callback;
	}

	/**
	 * Forwarded-file constructor: the action comes from the path argument rather than the message
	 * type.
	 */
	public SendTask(Map params, Message message, NotificationContent fileInfo, String path, byte[] encryptionKey, FileSendCallback callback) {
		this.params = params;
		// Unboxes "is_downloaded", so params must already hold an Integer under that key or the
		// constructor throws.
		int is_downloaded = (int)params.get("is_downloaded");
		this.encryptionKey = encryptionKey;
		this.message  = message;
		this.fileInfo = fileInfo;
		this.action = path;
		this.fileCallback = callback;
	}

	/**
	 * Runs on the main thread before doInBackground, so the params map is complete before any
	 * recipient send reads it.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Only file-like actions carry file fields; "text", "contact", "addmember" and "rejoin"
		// skip this block.
		if (action.equals("image") || action.equals("pdf") || action.equals("audio") || action.equals("location") || action.equals("forwarded_temp_message")) {
			// to all chunks of file: send the main parameters

			params.put("filename", message.getUrl());
			params.put("blurred_base64", message.getCaption());
			// These Message fields hold the file values that createMessage stores: url is the file
			// name, caption the blurred preview, duration the size, width the part count and
			// subject the hash.
			params.put("filesize",  message.getDuration());
			params.put("filepartitionsize",  (int)(1024 * 256));
			params.put("partcount",  message.getWidth());
			params.put("number_of_pages", message.getPageCount());
			params.put("imagepreview",  message.getEncryptionKey());
			params.put("hash", message.getSubject());
		}
	}

	/**
	 * Runs on the background thread. Each recipient whose email contains "@" is sent on the
	 * "direct" channel and every other one on the "group" channel, matching the split made in
	 * resolveRecipients.
	 */
	protected String sendMessages(User... recipientId) {

		// "text" and "contact" both go through sendPreviewMessage, which receives the mime type as
		// text, the channel as type and the action as filePath.
		if (action.equals("text") || action.equals("contact")) {
			// A one-element array lets the anonymous listeners decrement a shared count. With 3
			// recipients, onUsers fires after the third onMessageError.
			final int[] usersCount = {recipientId.length};
			for (User recipient : recipientId) {


				String type;
				if (recipient.getEmail().contains("@")) {
					type = "direct";
				} else {
					type = "group";
				}

				// Every recipient receives the same params map, so any field set on it by one send
				// is visible to the next.
				ChatManager.getInstance().sendPreviewMessage(recipient, message.getMimeType(), type, params, action,  new MessageListener() {
					@Override
					public void onMessageError(Message event, ChatException error) {
						if (messageCallback != null){
							messageCallback.onMessageReady(event);
							// Counts down only when messageCallback is not null, so without a
							// callback onUsers can never fire.
							usersCount[0]--;
							if (usersCount[0] == 0){
								messageCallback.onUsers(recipientId);
							}

						}
					}
					@Override
					public void onMessageDelivered(Message event, ChatException error) {
						if (messageCallback != null){
							// A delivered event is passed to onMessageFailed, following the
							// mapping of this interface.
							messageCallback.onMessageFailed(event);
						}
					}

					@Override
					public void onMessageRead(Message event, ChatException error) {

					}
				});
			}

		} else if (action.equals("location")) {

			// Same countdown scheme as the text branch, used for "location".
			final int[] usersCount = {recipientId.length};
			// Adds the message's flags as "file_id" for every recipient before the loop starts.
			params.put("file_id", message.getFlags());
			for (User recipient : recipientId) {

				String type;
				if (recipient.getEmail().contains("@")) {
					type = "direct";
				} else {
					type = "group";
				}

				// Goes through sendFileMessage with the mime type as text, the channel as type and
				// the action as filePath.
				ChatManager.getInstance().sendFileMessage(recipient, message.getMimeType(), type, params, action,  new MessageListener() {
					@Override
					public void onMessageError(Message event, ChatException error) {
						if (messageCallback != null){
							messageCallback.onMessageReady(event);
							usersCount[0]--;
							if (usersCount[0] == 0){
								messageCallback.onUsers(recipientId);
							}

						}
					}
					@Override
					public void onMessageDelivered(Message event, ChatException error) {
						if (messageCallback != null){
							messageCallback.onMessageFailed(event);
						}
					}

					@Override
					public void onMessageRead(Message event, ChatException error) {

					}
				});
			}

		} else if (action.equals("addmember")) {

			// Counts recipients so onUsers fires after every add-member send has reported.
			final int[] usersCount = {recipientId.length};
			for (User recipient : recipientId) {

				// The action "addmember" is passed as the path and groupType as the type.
				ChatManager.getInstance().sendGroupAddMemberMessage(group, action, recipient, groupType, params, new MessageListener() {
					@Override
					public void onMessageError(Message event, ChatException error) {
						if (messageCallback != null){
							messageCallback.onMessageReady(event);
							usersCount[0]--;
							if (usersCount[0] == 0){
								messageCallback.onUsers(recipientId);
							}

						}
					}

					@Override
					public void onMessageDelivered(Message event, ChatException error) {
						if (messageCallback != null){
							messageCallback.onMessageFailed(event);
						}
					}

					@Override
					public void onMessageRead(Message event, ChatException error) {

					}
				});
			}

		} else if (action.equals("rejoin")) {

			// No listener is given, so rejoin sends report nothing back to the caller.
			for (User recipient : recipientId) {

				ChatManager.getInstance().sendGroupInviteMessage(group, action, recipient, groupType, params, null);
			}

		} else if (action.equals("forwarded_temp_message")) {
			// Forwarded-file branch; it reports through fileCallback instead of messageCallback.
			final int[] usersCount = {recipientId.length};
			params.put("file_id", message.getFlags());
			for (User recipient : recipientId) {

				String type;
				if (recipient.getEmail().contains("@")) {
					type = "direct";
				} else {
					type = "group";
				}

				// Unboxes "is_downloaded" again for each recipient, so the key must still hold an
				// Integer at this point.
				int is_downloaded = (int)params.get("is_downloaded");
				// Argument roles: the message type goes in as the path, encryptionKey as the
				// thumbnail, and the channel as the mime type.
				ChatManager.getInstance().sendForwardedFileMessage(message.getType(), recipient, encryptionKey, type, params, fileInfo,  new MessageListener() {
					@Override
					public void onMessageError(Message event, ChatException error) {
						if (fileCallback != null){
							fileCallback.onMessageReady(event);
							usersCount[0]--;
							if (usersCount[0] == 0){
								fileCallback.onUsers(recipientId);
							}

						}
					}
					@Override
					public void onMessageDelivered(Message event, ChatException error) {

					}

					@Override
					public void onMessageRead(Message event, ChatException error) {

					}
				});
			}
		}
		// An action that matches no branch sends nothing and still returns the empty string.
		return "";
	}

	/**
	 * The base AsyncTask.onPostExecute does nothing, so this hook performs no visible work.
	 */
	protected void finish(String result) {
		super.onPostExecute(result);
		
	}
}
/**
 * Callback for forwarded file sending and uploading
 * */
public interface FileSendCallback<T>  {

	void onMessageReady(Message message);
	
	public void onUsers(User[] recipients);
	
	void onFinished(ArrayList<String> firstThumbnails);
	
	void onStatus(String currentChunk);

	/** The upload failed on the network; onFinished does not follow. */
	default void onFailed() {
	}

}




/**
 * Reads the file behind uri into memory and returns the metadata map used to send it: file bytes,
 * name, size, part size, part count, preview, page count and hash.
 */
public Map<String, Object> buildAttachmentParams(String path, Uri uri, String type) {

	Map<String, Object> params = new HashMap<>();

	// Types other than pdf, video, the listed document extensions and audio return an empty map.
	if (type.equals("pdf")) {
		byte[] fileBytes = null;
		// The -1 and empty defaults survive into the map whenever an exception stops the try block
		// part way through.
		int filesize = -1;
		String filename = "";
		String blurred = "";
		int chunkSize = -1;
		int partCount = -1;
		int numberOfPages = -1;
		String hash = "";
		try {
			filename = FileUtils.getFileNameWithoutExtension(getContext(), uri);

			InputStream inputStream = getContext().getContentResolver().openInputStream(uri);
			// The size comes from available() on the freshly opened stream, before the bytes are
			// read.
			filesize = inputStream.available();
			chunkSize = 1024 * 256;
			// Ceiling division by the 262144-byte part size. For example, 1000000 bytes gives
			// (1000000 + 262143) / 262144 = 4 parts.
			partCount = (filesize+chunkSize-1) / chunkSize;

			byte[] allBytes = FileUtils.readAllBytes(inputStream);
			fileBytes = allBytes;

			// PdfUtils returns a map whose "pdfthumbimage" becomes the blurred preview and whose
			// "pdfpagecount" becomes the page count.
			Map<String, Object> map = PdfUtils.renderThumbnail(allBytes, getContext());
			blurred = (String) map.get("pdfthumbimage");
			numberOfPages = (int) map.get("pdfpagecount");
			hash = Crypto.hashFile(allBytes);

		} catch (Exception e) {
			Log.d("!!!", "pdf exception: " + e.getMessage());
		}

		params.put("file", fileBytes);
		params.put("filename", filename);
		params.put("blurred_base64", blurred);
		// Boxed as a Long because createMessage unboxes "filesize" with a (long) cast; an Integer
		// there would throw ClassCastException.
		params.put("filesize", (long)filesize);
		params.put("filepartitionsize",  chunkSize);
		params.put("partcount",  partCount);
		params.put("number_of_pages", numberOfPages);
		params.put("hash", hash);

	} else if (type.equals("video")) {
		// The video name defaults to "Video" when reading fails.
		byte[] data = null;
		int filesize = -1;
		String filename = "Video";
		int chunkSize = -1;
		int partCount = -1;
		int duration = -1;
		String hash = "";

		try {
			// The duration is parsed from uri's path and is later stored under "number_of_pages".
			duration = VideoUtils.parseDuration(uri.getPath());
			Uri returnUri = Uri.parse(path);
			String uName = returnUri.getLastPathSegment();
			// The name comes from path, not uri, with the last extension stripped. For example,
			// "clip.final.mp4" becomes "clip.final".
			filename = uName.replaceFirst("[.][^.]+$", "");

			InputStream inputStream = getContext().getContentResolver().openInputStream(uri);
			filesize = inputStream.available();
			byte[] buffer = new byte[filesize];

			chunkSize = 1024 * 256;
			partCount = (filesize+chunkSize-1) / chunkSize;

			byte[] allBytes = FileUtils.readAllBytes(inputStream);
			data = allBytes;
			// The video hash is computed from the path string, while pdf and document hashes are
			// computed from the bytes read.
			hash = Crypto.hashFile(path);

		} catch (Exception e) {
			Log.e(TAG, "Video openInputStream IO exception: " + e.getMessage());
		}

		// to all chunks of file: send the main parameters
		params.put("file", data);
		params.put("filename", filename);
		params.put("filesize", (long)filesize);
		params.put("filepartitionsize",  chunkSize);
		params.put("partcount",  partCount);
		params.put("blurred_base64", "");
		params.put("number_of_pages", duration);
		params.put("hash", hash);
		// Video is the only type that also records the raw path under "__realpath__".
		params.put("__realpath__", path);
	}

else if (type.equals("doc") || type.equals("docx") || type.equals("xls") || type.equals("xlsx")
			|| type.equals("xla") || type.equals("xlt") || type.equals("ppt") || type.equals("pptx") 
			|| type.equals("txt") || type.equals("audio")) {
		
		// The document name defaults to "Document" when reading fails; the types "audio" and "txt"
		// take this branch too.
		byte[] data = null;
		int filesize = -1;
		String filename = "Document";
		int chunkSize = -1;
		int partCount = -1;
		String hash = "";
		try {
			filename = FileUtils.getFileNameWithoutExtension(getContext(), uri);

			InputStream inputStream = getContext().getContentResolver().openInputStream(uri);
			// Same size and part-count scheme as the pdf branch, both derived from available().
			filesize = inputStream.available();
			byte[] buffer = new byte[filesize];
			chunkSize = 1024 * 256;
			partCount = (filesize+chunkSize-1) / chunkSize;

			byte[] allBytes = FileUtils.readAllBytes(inputStream);
			data = allBytes;
			hash = Crypto.hashFile(data);

		} catch (Exception e) {
			Log.d("!!!", "Video openInputStream IO exception: " + e.getMessage());
		}

		// to all chunks of file: send the main parameters
		params.put("file", data);
		params.put("filename", filename);
		params.put("filesize", (long)filesize);
		params.put("filepartitionsize",  chunkSize);
		params.put("partcount",  partCount);
		params.put("blurred_base64", "");
		params.put("number_of_pages", 0);
		// For these types "filepath" holds the uri string; createMessage later stores the
		// "filepath" value in the message's iv field.
		params.put("filepath", uri.toString());
		params.put("hash", hash);

	}
	// Empty for any type without a branch above; createMessage would then throw when it unboxes
	// the missing numeric keys.
	return params;
}


/**
 * Resolves the recipient's public key from three sources in turn: the alias already on the User,
 * then the local database by email, then the server. A key fetched from the server is stored
 * locally before the listener hears it.
 */
public void fetchRecipientKey(User recipient, final PublicKeyCallback listener) {

	// The alias holds the public key, as fetchAllPublicUsers sets it; when present, no database or
	// network work happens.
	if (StringUtils.isNotEmpty(recipient.getAlias())) {
		listener.onSuccess(recipient.getAlias());

		return;
	}

	// The database is opened with the logged user's password, so setLoggedUser must have run.
	SQLiteDatabase dbWrite =  ChatDatabase.getInstance(context).getWritableDatabase(loggedUser.getPassword());

	String recipientPublicKey =  ChatDatabase.getInstance(context).getPublicKeyByEposta(dbWrite, recipient.getEmail());
	if (StringUtils.isNotEmpty(recipientPublicKey)) {

		listener.onSuccess(recipientPublicKey);

		return;
	}


	// Called only when both local sources are empty; the listener then answers asynchronously.
	requestRecipientPublicKey(recipient, new PublicKeyCallback() {
		@Override
		public void onSuccess(String key) {

			SQLiteDatabase dbWrite =  ChatDatabase.getInstance(context).getWritableDatabase(loggedUser.getPassword());
			 // Caches the fetched key under the recipient's email, so the next call for the same
			 // recipient stops at the database lookup.
			 ChatDatabase.getInstance(context).addOrReplaceRecipientPublicKey(dbWrite, recipient.getEmail(), key);

			listener.onSuccess(key);
		}

		@Override
		public void onError(Exception ex) {
			listener.onError(ex);
		}
	});


}

/**
 * Result hook for the public-key lookups; despite its parameter name, onSuccess receives the key
 * string.
 */
public interface PublicKeyCallback {

	public void onSuccess(String deliveryStatus);

	public void onError(Exception ex);


}


/**
 * Asks the server for the recipient's public key with a "get_public" request.
 */
public void requestRecipientPublicKey(final User recipient, final PublicKeyCallback callback) {


	HttpClient requestManager = new HttpClient(context);

	String serverEndpoint = Config.getInstance().getLabel();

	ResponseCallback callback2 = new  ResponseCallback<String>() {
		@Override
		public void onSuccess(String result) {
			Log.d("!!!","getRecipientPublicKeyFromNetwork SUCCESS "+result);
			try {
				JSONObject jsonObject = new JSONObject(result);

				String status = jsonObject.getString("status");

				// Only status "200" yields a key, read from the reply's "public" field.
				if (status.equals("200")) {
					Log.d("!!!","getRecipientPublicKeyFromNetwork_SUCCESS: KEY G\u00dcNCEL");
					Log.d("!!!",""+jsonObject);

					String publicKey = jsonObject.getString("public");

					callback.onSuccess(publicKey);

				}
				else if (status.equals("45")) {
					// This status, the next one, any other status, a parse error and any other
					// exception all report onError with null, so the caller cannot tell them
					// apart.
					callback.onError(null);
				}
				else if (status.equals("72")) {
					callback.onError(null);
				}
				else {
					Log.d("!!!",""+jsonObject);
					callback.onError(null);
				}

			} catch (JSONException jsonEx) {
				Log.d("!!!","getRecipientPublicKeyFromNetwork JSON_PARSE HATASI "+jsonEx.getMessage());
				callback.onError(null);
			} catch (Exception e) {
				Log.d("!!!","getRecipientPublicKeyFromNetwork success ERROR "+e.getMessage());
				callback.onError(null);
			}
		}

		@Override
		public void onError(Exception result) {

			Log.d("!!!","getRecipientPublicKeyFromNetwork ERROR "+result.getMessage());
			// Only a transport failure passes a real exception to the caller.
			callback.onError(result);

		}
	};

	Map queryParamsMap = new HashMap();
	queryParamsMap.put("task", "get_public");
	queryParamsMap.put("eposta", loggedUser.getEmailAddress());
	queryParamsMap.put("clientid", loggedUser.getFirstName());
	queryParamsMap.put("token", loggedUser.getLastName());
	// The recipient is identified by its email address in the "to" field.
	queryParamsMap.put("to", recipient.getEmailAddress());

	requestManager.sendPost(callback2, serverEndpoint, queryParamsMap);
}


/**
 * Result hook for fetchWhois.
 */
public interface WhoisCallback {

	public void onSuccess(User result);

	public void onError(Exception result);

}

/**
 * Looks up a user's public profile with a "whois" request and returns it as a new UserAccount.
 */
public void fetchWhois(String receiver, final WhoisCallback callback) {

	HttpClient requestManager = new HttpClient(context);

	String serverEndpoint = Config.getInstance().getLabel();

	ResponseCallback callback2 = new  ResponseCallback<String>() {
		@Override
		public void onSuccess(String result) {
			Log.d("!!!","GET_WHOIS_SUCCESS "+result);
			try {
				JSONObject jsonObject = new JSONObject(result);

				String status = jsonObject.getString("status");

				// The callback is checked for null before each call, so fetchWhois may be called
				// with no callback.
				if (status.equals("200")) {

					if (callback != null) {
						JSONObject jObj = jsonObject.getJSONObject("profil");
						Log.d("!!!","DH_UPDATE_QUERY_SUCCESS: KEY G\u00dcNCEL");
						Log.d("!!!",""+jObj);
						String eposta = jObj.getString("eposta");
						String userOnline = jObj.getString("online");
						String userOnlineDate= jObj.getString("online_date");
						String userOnlineTimestamp = jObj.getString("online_timestamp");
						String phone = jObj.getString("phone");
						String screenName= jObj.getString("screen_name");
						String status2 = jObj.getString("status");
						// share_opt is read from the top-level reply, not from the "profil"
						// object, and becomes the user's visible flag.
						boolean isImageBlurred= jsonObject.getBoolean("share_opt");



						// Only the email, phone, screen name, status and visible flag are copied
						// to the returned user.
						User user = new UserAccount();
						user.setEmailAddress(eposta);
						user.setPhone(phone);
						user.setScreenName(screenName);
						user.setStatus(status2);
						user.setVisible(isImageBlurred);

						callback.onSuccess(user);
					}
				}

				else if (status.equals("64")) {
					if (callback != null) {
						callback.onError(null);
					}
				}
				else {
					if (callback != null) {
						callback.onError(null);
					}
				}

			} catch (JSONException jsonEx) {
				Log.d("!!!","DH_WHOIS_JSON_PARSE HATASI "+jsonEx.getMessage());
				if (callback != null) {
					callback.onError(null);
				}
			} catch (Exception e) {
				Log.d("!!!","DB ERROR "+e.getMessage());
				if (callback != null){
					callback.onError(null);
				}
			}
		}

		/**
		 * Interface to call to receive the  callback
		 * */
		@Override
		public void onError(Exception result) {

			// A transport failure is only logged; the callback gets no call in this case.
			Log.d("!!!","WHOIS ERROR "+result.getMessage());

		}
	};

	// The looked-up user goes in the "to" field.
	Map queryParamsMap = new HashMap();
	queryParamsMap.put("task", "whois");
	queryParamsMap.put("eposta", loggedUser.getEmailAddress());
	queryParamsMap.put("clientid", loggedUser.getFirstName());
	queryParamsMap.put("token", loggedUser.getLastName());
	queryParamsMap.put("to", receiver);

	requestManager.sendPost(callback2, serverEndpoint, queryParamsMap);
}

/**
 * Resolves the given ids as server users, then runs a "rejoin" SendTask that sends a group invite
 * to each of them.
 */
public void rejoinGroups(String[] conversationIds, final ChatGroup group) {

	fetchAllPublicUsers(context, conversationIds, new RecipientsCallback() {
		@Override
		public void onSuccess(User[] users) {

			Map doc = new HashMap();
		
			// An empty result starts no task.
			if (users.length > 0) {
				// Uses the group constructor with the type "group" and no callback, so the sends
				// report nothing back.
				new SendTask(doc, group,  "group", "rejoin", null).execute(users);


			}

		}

		@Override
		public void onError(Exception result) {

		}
	});
}

/**
 * Re-creates one group locally from the server's group list when it is missing or has no display
 * name, updates the conversation list, then sends a rejoin request for it.
 */
public void rejoinGroupsFor(final String groupId) {

	ChatManager.getInstance().fetchMyGroups(new GroupsCallback() {
		@Override
		public void onSuccess(List<GroupSummary> result) {

			// Stops at the first summary whose id matches; when none matches, nothing happens.
			for (int i = 0; i < result.size(); i++) {

				final String gid = result.get(i).getGroupId();

				if (gid.equals(groupId)) {

					User loggedUser = ChatManager.getInstance().getLoggedUser();
					SQLiteDatabase db = ChatDatabase.getInstance(getContext()).getWritableDatabase(loggedUser.getPassword());

					// The in-memory group from GroupManager is checked first, and the database
					// only when memory has none.
					ChatGroup group = ChatManager.getInstance().getMessageFactory().getGroup(gid);

					if (group == null) {

						group = ChatDatabase.getInstance(getContext()).getGroupByGid(db, gid);
					}

					// A group that exists with a non-empty display name is left untouched and no
					// rejoin is sent.
					boolean groupExist = (group != null && StringUtils.isNotEmpty(group.getDisplayName()));
					if (groupExist) {
						break;
					}
					// generate new ChatGroup instance
					Map<String, Object> member = new HashMap<>();
					Map<String, String> content = new HashMap<>();

					// Builds the model from the summary's id, creator, public key, topic and
					// creation date, with an empty content map.
					ChatGroup newgroup = GroupManager.createGroupModel(gid, result.get(i).getCreator(), result.get(i).getPublicKey(), null,
							result.get(i).getTopic(), "", result.get(i).getCreatedDate(), null, content);

					ChatManager.getInstance().getMessageFactory().updateGroup(newgroup);

					// The group is written to both memory and the database, so both lookups above
					// find it on the next call.
					ChatDatabase.getInstance(getContext()).upsertGroup(db, newgroup);

					// An existing conversation gets the new topic and is reported through
					// onMessageDeleted with "from_topic_change"; a new one is built and reported
					// through onMessageChanged.
					Conversation m = ChatManager.getInstance().getGroupHandler().findConversation(newgroup.getGroupId());
					if (m != null) {
						m.setContactFullname(result.get(i).getTopic());

						// raise callback
						SyncEventAdapter callback = ChatManager.getInstance().getGroupHandler().getConversationsListener();
						if (callback != null) {
							callback.onMessageDeleted(m, "from_topic_change");
						}
					} else {

						m = NewGroupActivity.createGroupMessage(newgroup);
						m.setTimestamp(result.get(i).getCreatedDate());
						// raise callback
						SyncEventAdapter callback = ChatManager.getInstance().getGroupHandler().getConversationsListener();
						if (callback != null) {
							callback.onMessageChanged(m, "from_topic_change");
						}
					}


					// Reuses the per-group rejoin request with a one-element list.
					List<String> groups = new ArrayList<>();
					groups.add(gid);
					ChatManager.getInstance().rejoinSpecGroups(groups);

					// Ends the scan after the matching group is handled.
					break;
				}
			}
		}

		@Override
		public void onError(Exception result) {

		}

	});
}

/**
 * Imports server groups that are missing locally, at most once a day, then sends rejoin requests
 * for them. It does nothing while ChatGroup.enabled is false.
 */
public void syncGroups() {

	if (!ChatGroup.enabled) {
		return;
	}

	try {

		// The last query time is kept as a millisecond string in preferences.
		String lastQuery = Preferences.getStringPref(context, "MY_GROUPS2_LAST_QUERY_TIMESTAMP");

		long timestamp = System.currentTimeMillis();

		// On the first run there is no stored time; it is stored now and the sync proceeds.
		if (!StringUtils.isNotEmpty(lastQuery)) {

			Preferences.saveStringPref(context, "MY_GROUPS2_LAST_QUERY_TIMESTAMP", String.valueOf(timestamp));
		}
		else {

			// Example: a query 30 hours ago is older than a day, so the time is refreshed and the
			// sync runs; one 5 hours ago returns at once.
			boolean yesterday = DateHelper.isOlderThanOneDay(Long.parseLong(lastQuery));

			if (yesterday) {
				Preferences.saveStringPref(context, "MY_GROUPS2_LAST_QUERY_TIMESTAMP", String.valueOf(timestamp));
			}
			else {
				// last query is less than one day old
				return;
			}
		}

	} catch (Exception e) {
		// A preference or parse error is only printed, and the sync then proceeds.
		e.printStackTrace();
	}

	// The time is saved before this request, so a failed fetch still holds back the next sync for
	// a day.
	ChatManager.getInstance().fetchMyGroups(new GroupsCallback() {
		@Override
		public void onSuccess(List<GroupSummary> result) {
			User loggedUser = ChatManager.getInstance().getLoggedUser();
			List<ChatGroup> possible_members = new ArrayList<>();

			SQLiteDatabase db = ChatDatabase.getInstance(getContext()).getWritableDatabase(loggedUser.getPassword());
			// The ids already in the local database decide which server groups are new.
			List<String> myGroupIds =  ChatDatabase.getInstance(getContext()).getGroupIds(db);

			List<String> toJoinGroupIds = new ArrayList();

			Map<String, Object> member = new HashMap<>();
			for (int i = 0; i < result.size(); i++) {

				String gid = result.get(i).getGroupId();

				// Only groups missing locally are imported; known groups are not updated.
				if (!myGroupIds.contains(gid)) {

					Map<String, String> content = new HashMap<>();

					toJoinGroupIds.add(gid);


					// Each new group is stored in memory and in the database, and gets an
					// "addmember" message dated at the group's creation time.
					ChatGroup newgroup = GroupManager.createGroupModel(gid, result.get(i).getCreator(), result.get(i).getPublicKey(), null,
							result.get(i).getTopic(), "", result.get(i).getCreatedDate(), null, content);

					ChatManager.getInstance().getMessageFactory().updateGroup(newgroup);

					// store new group in DB
					ChatDatabase.getInstance(getContext()).upsertGroup(db, newgroup);

					// raise group add message
					Message m = GroupManager.createGroupMessage(loggedUser.getEmail(), "", gid, String.valueOf(result.get(i).getCreatedDate()), null, "addmember", false);
					// add the message to database
					long id = ChatDatabase.getInstance(getContext()).addMessage(db, m);

					// Same conversation update as rejoinGroupsFor: an existing entry is renamed
					// and reported as deleted, a new one is created and reported as changed.
					Conversation conv = ChatManager.getInstance().getGroupHandler().findConversation(newgroup.getGroupId());
					if (conv != null) {
						conv.setContactFullname(result.get(i).getTopic());

						// raise callback
						SyncEventAdapter callback = ChatManager.getInstance().getGroupHandler().getConversationsListener();
						if (callback != null) {
							callback.onMessageDeleted(conv, "from_topic_change");
						}
					} else {

						conv = NewGroupActivity.createGroupMessage(newgroup);
						conv.setTimestamp(result.get(i).getCreatedDate());
						// raise callback
						SyncEventAdapter callback = ChatManager.getInstance().getGroupHandler().getConversationsListener();
						if (callback != null) {
							callback.onMessageChanged(conv, "from_topic_change");
						}
					}
				}
			}

			// All newly imported groups are rejoined in one call, which still sends one request
			// per group.
			if (toJoinGroupIds.size() > 0) {

				ChatManager.getInstance().rejoinSpecGroups(toJoinGroupIds);
			}
		}

		@Override
		public void onError(Exception result) {

		}
	});
}

/**
 * Result hook for fetchMyGroups.
 */
public interface GroupsCallback {

	public void onSuccess(List<GroupSummary> groupSummaries);

	public void onError(Exception result);

}

// fetch the groups of the logged user from the server
public void fetchMyGroups(final GroupsCallback callback) {

	HttpClient requestManager = new HttpClient(context);

	String serverEndpoint = Config.getInstance().getLabel();


	ResponseCallback callback2 = new  ResponseCallback<String>() {
		@Override
		public void onSuccess(String result) {
			Log.d("!!!","SET_ONLINE_SUCCESS "+result);
			try {
				JSONObject jsonObject = new JSONObject(result);
				// A status other than "200" produces no callback at all.
				String status = jsonObject.getString("status");
				if (status.equals("200")) {

					JSONArray items = jsonObject.getJSONArray("data");

					List<GroupSummary> groups = new ArrayList<>();

					// Each array item becomes a GroupSummary built from its creator, creation
					// time, group id, public key, topic and type.
					for (int i = 0; i < items.length(); i++) {
						JSONObject jObj = items.getJSONObject(i);

						String creator = jObj.getString("created");
						long timestamp = jObj.getLong("created_date");
						String groupId= jObj.getString("groupid");
						String entityId = jObj.getString("public_key");
						String topic = jObj.getString("topic");
						String type = jObj.getString("type");


						GroupSummary group = new GroupSummary(creator, timestamp, groupId, entityId, topic, type);
						groups.add(group);


						Log.d("!!!!!", "groupid: " + groupId + ", created: " + creator + ", topic: " + topic);

					}

					// The list keeps the server's order.
					callback.onSuccess(groups);

				}
			} catch (JSONException jsonEx) {
				Log.d("!!!","downloadOriginalFile JSON PARSE HATASI"+jsonEx.getMessage());

				// A parse failure reaches the caller as onError with the JSON exception.
				callback.onError(jsonEx);
			}
		}

		@Override
		public void onError(Exception result) {
			callback.onError(result);
		}
	};

	Map queryParamsMap = new HashMap();
	queryParamsMap.put("task", "my_groups2");
	queryParamsMap.put("eposta", loggedUser.getEmailAddress());
	queryParamsMap.put("clientid", loggedUser.getFirstName());
	queryParamsMap.put("token", loggedUser.getLastName());

	requestManager.sendPost(callback2, serverEndpoint, queryParamsMap);
}


// send a rejoin request for each given group
public void rejoinSpecGroups(List<String> groupIds) {

	// Sends one "rejoin_spec_group2" request per group id; the replies are only parsed and logged.
	HttpClient requestManager = new HttpClient(context);

	String serverEndpoint = Config.getInstance().getLabel();


	// A single HttpClient carries every request in the loop.
	for (int i = 0; i < groupIds.size(); i++) {
		ResponseCallback callback2 = new  ResponseCallback<String>() {
			@Override
			public void onSuccess(String result) {
				Log.d("!!!","SET_ONLINE_SUCCESS "+result);
				try {
					JSONObject jsonObject = new JSONObject(result);

					String status = jsonObject.getString("status");
					if (status.equals("200")) {

					}
				} catch (JSONException jsonEx) {
					Log.d("!!!","sendRejoinSpecGroupRequest JSON PARSE HATASI"+jsonEx.getMessage());
					
				}

			}

			@Override
			public void onError(Exception result) {

			}
		};



		Map queryParamsMap = new HashMap();
		String jsonArr = StringUtils.arrayToJson(groupIds.toArray(new String[0]));
		queryParamsMap.put("task", "rejoin_spec_group2");
		queryParamsMap.put("eposta", loggedUser.getEmailAddress());
		queryParamsMap.put("clientid", loggedUser.getFirstName());
		queryParamsMap.put("token", loggedUser.getLastName());
		// Each request names exactly one group.
		queryParamsMap.put("groupid", groupIds.get(i));

		requestManager.sendPost(callback2, serverEndpoint, queryParamsMap);
	}
}



public interface GroupInfoCallback {

	public void onSuccess(String result);

	public void onError(Exception result);

}

/**
 * Sends a "group_inf" request and returns the raw reply text without parsing it.
 */
public void getGroupInfo(String groupId, final GroupInfoCallback callback) {

	HttpClient requestManager = new HttpClient(context);

	String serverEndpoint = Config.getInstance().getLabel();


	ResponseCallback callback2 = new  ResponseCallback<String>() {
		@Override
		public void onSuccess(String result) {
			Log.d(TAG,"getGroupInf SUCCESS "+result);
			// The caller receives the unparsed body, whatever its status.
			callback.onSuccess(result);
		}

		@Override
		public void onError(Exception result) {
			Log.d("!!!","getGroupInf ERROR "+result.getMessage());
			callback.onError(result);
		}
	};

	Map queryParamsMap = new HashMap();
	queryParamsMap.put("task", "group_inf");
	queryParamsMap.put("eposta", loggedUser.getEmailAddress());
	queryParamsMap.put("clientid", loggedUser.getFirstName());
	queryParamsMap.put("token", loggedUser.getLastName());
	queryParamsMap.put("groupid", groupId);

	requestManager.sendPost(callback2, serverEndpoint, queryParamsMap);
}


public interface GroupInfoCallback2 {

	public void onSuccess(String result);

	public void onError(Exception result);

}

/**
 * Like getGroupInfo, but with the "moderated_group" task and an extra "type" field; the raw reply
 * goes to the caller.
 */
public void getModeratedGroup(String groupId, String type, final GroupInfoCallback2 callback) {

	HttpClient requestManager = new HttpClient(context);

	String serverEndpoint = Config.getInstance().getLabel();


	ResponseCallback callback2 = new  ResponseCallback<String>() {
		@Override
		public void onSuccess(String result) {
			Log.d(TAG,"getGroupInf SUCCESS "+result);
			callback.onSuccess(result);


		}

		@Override
		public void onError(Exception result) {
			Log.d("!!!","getGroupInf ERROR "+result.getMessage());
			callback.onError(result);
		}
	};

	Map queryParamsMap = new HashMap();
	queryParamsMap.put("task", "moderated_group");
	queryParamsMap.put("eposta", loggedUser.getEmailAddress());
	queryParamsMap.put("clientid", loggedUser.getFirstName());
	queryParamsMap.put("token", loggedUser.getLastName());
	queryParamsMap.put("type", type);
	queryParamsMap.put("groupid", groupId);

	requestManager.sendPost(callback2, serverEndpoint, queryParamsMap);
}



/**
 * Result hook for fetchJNetUser, carrying the reply's "internet" and "intra" flags.
 */
public interface JNetCallback {

	public void onSuccess(boolean internet, boolean intra);

	public void onError(Exception e, String errorMessage);
}


/**
 * Reads the logged user's internet and intra flags with a "jnet_user" request.
 */
public void fetchJNetUser(final JNetCallback callback) {


	HttpClient requestManager = new HttpClient(context);

	String serverEndpoint = Config.getInstance().getLabel();

	/**
	 * Interface to call to receive the  callback
	 * */
	ResponseCallback callback2 = new  ResponseCallback<String>() {
		@Override
		public void onSuccess(String result) {
			Log.d(TAG,"getJNetUser SUCCESS "+result);
			try {
				JSONObject jsonObject = new JSONObject(result);

				String status = jsonObject.getString("status");
				// On "200", both flags are read as booleans; any other status passes the server's
				// reason.
				if (status.equals("200")) {

					boolean internet =  jsonObject.getBoolean("internet");
					boolean intra =  jsonObject.getBoolean("intra");

					callback.onSuccess(internet, intra);



				}
				else {

					String reason = jsonObject.getString("reason");
					callback.onError(null, reason);
				}

			} catch (JSONException jsonEx) {
				Log.d(TAG,"NEW SESSION JSON PARSE HATASI");
				// A parse failure reports the literal text "reason" rather than a message from the
				// reply.
				callback.onError(null, "reason");
			}
		}

		@Override
		public void onError(Exception result) {

			Log.d("!!!","getJNetUser ERROR "+result.getMessage());
			// The transport exception is dropped: the callback gets null and an empty message.
			callback.onError(null, "");


		}
	};

	Map queryParamsMap = new HashMap();
	queryParamsMap.put("task", "jnet_user");
	queryParamsMap.put("eposta", loggedUser.getEmailAddress());
	queryParamsMap.put("clientid", loggedUser.getFirstName());
	queryParamsMap.put("token", loggedUser.getLastName());


	requestManager.sendPost(callback2, serverEndpoint, queryParamsMap);
}

public interface JNetLoginCallback {

	public void onSuccess(boolean internet, boolean intra);

	public void onError(Exception e, String errorMessage);
}

/**
 * Sends a "jnet_login" request with the given code and reports the flags returned by the server.
 */
public void jnetLogin(String code, final JNetLoginCallback callback) {


	HttpClient requestManager = new HttpClient(context);

	String serverEndpoint = Config.getInstance().getLabel();

	/**
	 * Interface to call to receive the  callback
	 * */
	ResponseCallback callback2 = new  ResponseCallback<String>() {
		@Override
		public void onSuccess(String result) {
			Log.d(TAG,"getJNetUser SUCCESS "+result);
			try {
				JSONObject jsonObject = new JSONObject(result);

				String status = jsonObject.getString("status");
				if (status.equals("200")) {

					boolean internet =  jsonObject.getBoolean("internet");
					boolean intra =  jsonObject.getBoolean("intra");

					callback.onSuccess(internet, intra);



				}
				else {

					String reason = jsonObject.getString("reason");
					callback.onError(null, reason);
				}

			} catch (JSONException jsonEx) {
				Log.d(TAG,"JNET LOGIN JSON PARSE HATASI");
				callback.onError(null, "reason");
			}
		}

		@Override
		public void onError(Exception result) {

			Log.d(TAG,"getJNetUser ERROR "+result.getMessage());
			// Unlike fetchJNetUser, a transport failure passes the exception and its message on.
			callback.onError(result, result.getMessage());

		}
	};

	Map queryParamsMap = new HashMap();
	queryParamsMap.put("task", "jnet_login");
	queryParamsMap.put("eposta", loggedUser.getEmailAddress());
	queryParamsMap.put("clientid", loggedUser.getFirstName());
	queryParamsMap.put("token", loggedUser.getLastName());
	queryParamsMap.put("code", code);


	requestManager.sendPost(callback2, serverEndpoint, queryParamsMap);
}


public interface JNetLogoutCallback {

	public void onSuccess(boolean internet, boolean intra);

	public void onError(Exception e, String errorMessage);
}

/**
 * Sends a "jnet_logout" request and reports the flags returned by the server.
 */
public void jnetLogout(boolean internal, boolean outdoor, final JNetLogoutCallback callback) {


	HttpClient requestManager = new HttpClient(context);

	String serverEndpoint = Config.getInstance().getLabel();

	/**
	 * Interface to call to receive the  callback
	 * */
	ResponseCallback callback2 = new  ResponseCallback<String>() {
		@Override
		public void onSuccess(String result) {
			Log.d(TAG,"sendJNetLogout SUCCESS "+result);
			try {
				JSONObject jsonObject = new JSONObject(result);

				String status = jsonObject.getString("status");
				if (status.equals("200")) {

					boolean internet =  jsonObject.getBoolean("internet");
					boolean intra =  jsonObject.getBoolean("intra");

					callback.onSuccess(internet, intra);



				}
				else {

					String reason = jsonObject.getString("reason");
					callback.onError(null, reason);
				}

			} catch (JSONException jsonEx) {
				Log.d(TAG,"JNET LOGOUT JSON PARSE HATASI");
				callback.onError(null, "reason");
			}
		}

		@Override
		public void onError(Exception result) {

			Log.d(TAG,"sendJNetLogout ERROR "+result.getMessage());
			callback.onError(result, result.getMessage());

		}
	};

	Map queryParamsMap = new HashMap();
	queryParamsMap.put("task", "jnet_logout");
	queryParamsMap.put("eposta", loggedUser.getEmailAddress());
	queryParamsMap.put("clientid", loggedUser.getFirstName());
	queryParamsMap.put("token", loggedUser.getLastName());
	// The internal argument is sent as "internet" and outdoor as "intra"; both are stored in the
	// form map as Booleans.
	queryParamsMap.put("internet", internal);
	queryParamsMap.put("intra", outdoor);


	requestManager.sendPost(callback2, serverEndpoint, queryParamsMap);
}

/**
 * Result hook for resolveRecipients and fetchAllPublicUsers.
 */
public interface RecipientsCallback {

	public void onSuccess(User[] recipients);

	public void onError(Exception result);

}

/**
 * Turns mixed recipient ids into User objects: ids containing "@" are looked up on the server, the
 * rest are treated as group ids known to GroupManager. Server users come first in the result, then
 * groups.
 */
public void resolveRecipients(final Context context, ArrayList<String> recipients, final RecipientsCallback callback) {

	List keys = new ArrayList();
	List emails = new ArrayList();
	for (int i = 0; i < recipients.size(); i++) {

		String id = recipients.get(i);
		// The "@" test is the same rule SendTask uses to choose the "direct" or "group" channel.
		// For example, ["a@x", "g1", "b@y"] splits into emails [a@x, b@y] and keys [g1].
		if (!id.contains("@")) {

			keys.add(id);
		}
		else
		{
			emails.add(id);
		}
	}

	// Without emails, no request is made and only the local groups are resolved.
	if (emails.size() > 0) {
		// fetchRecipientsPublicKeys
		fetchAllPublicUsers(context, (String[]) emails.toArray(new String[0]), new RecipientsCallback() {
			@Override
			public void onSuccess(User[] users) {

				// Group ids are resolved only after the server reply, so the combined result
				// arrives in a single callback.
				if (keys.size() > 0) {
					// add group recipients
					resolveLocalUsers((String[]) keys.toArray(new String[0]), new UsersCallback() {
						@Override
						public void onSuccess(User[] users2) {

							// Concatenates the arrays with server users first; group slots with no
							// known group stay null.
							User[] users3 = StringUtils.concatArrays(users, users2);
							callback.onSuccess(users3);
						}
					});
				}
				else {

					// When there are no group ids, only the server users are returned.
					callback.onSuccess(users);
				}
			}

			@Override
			public void onError(Exception result) {
				if (callback != null) {
					callback.onError(result);
				}
			}
		});
	}
	else {

		// An empty id list reaches this branch too and yields an empty array.
		resolveLocalUsers((String[]) keys.toArray(new String[0]), new UsersCallback() {
			@Override
			public void onSuccess(User[] users3) {

				callback.onSuccess(users3);
			}
		});
	}
}

/**
 * Fetches the public keys for a list of emails with one "get_all_public" request, and returns a
 * User per returned email with its key stored in the alias.
 */
public void fetchAllPublicUsers(final Context context, String[] recipientsId, final RecipientsCallback callback) {


	HttpClient requestManager = new HttpClient(context);

	String serverEndpoint = Config.getInstance().getLabel();

	// get current user object
	ChatManager app = ChatManager.getInstance();
	// The credentials come from the singleton's logged user, not from a parameter.
	final User loggedUser = app.getLoggedUser();

	/**
	 * Interface to call to receive the  callback
	 * */
	ResponseCallback callback2 = new  ResponseCallback<String>() {
		@Override
		public void onSuccess(String result) {
			Log.d("!!!","SET_ONLINE_SUCCESS "+result);
			try {
				JSONObject jsonObject = new JSONObject(result);

				String status = jsonObject.getString("status");
				// A status other than "200" produces no callback, so resolveRecipients also never
				// completes in that case.
				if (status.equals("200")) {

					JSONArray items = jsonObject.getJSONArray("data");

					// The array is sized by the reply, not by the request, so its length follows
					// the server's item count.
					User[] profiles = new User[items.length()];

					for (int i = 0; i < items.length(); i++) {
						JSONObject jObj = items.getJSONObject(i);

						String eposta = jObj.getString("eposta");
						String entityId = jObj.getString("public");

						Log.d("!!!",eposta+" with public : "+entityId);

						// fetch db records
						SQLiteDatabase dbWrite =  ChatDatabase.getInstance(context).getWritableDatabase(loggedUser.getPassword());
						// A stored contact is reused when one exists; otherwise a new UserAccount
						// is built with the email as both of its constructor arguments.
						User user =  ChatDatabase.getInstance(context).getContactByEposta(dbWrite, eposta);
						if (user == null) {
							user = new UserAccount(eposta, eposta);
						}

						// add public key
						user.setAlias(entityId);
						// The alias set just above is what fetchRecipientKey later checks first.
						profiles[i] = user;


					}
					// A parse failure is only logged, with no callback.
					if (callback != null) {
						callback.onSuccess(profiles);
					}

				}
			} catch (JSONException jsonEx) {
				Log.d("!!!","downloadOriginalFile JSON PARSE HATASI"+jsonEx.getMessage());
			}
		}

		@Override
		public void onError(Exception result) {

			if (callback != null) {
				callback.onError(result);
			}

		}
	};


	// The ids are sent as a JSON array string in the "to" field.
	String jsonArr=StringUtils.arrayToJson(recipientsId);

	Map queryParamsMap = new HashMap();
	queryParamsMap.put("task", "get_all_public");
	queryParamsMap.put("eposta", loggedUser.getEmailAddress());
	queryParamsMap.put("clientid", loggedUser.getFirstName());
	queryParamsMap.put("token", loggedUser.getLastName());
	queryParamsMap.put("to", jsonArr);

	requestManager.sendPost(callback2, serverEndpoint, queryParamsMap);

}


/**
 * Result hook for resolveLocalUsers; it has no error method.
 */
public interface UsersCallback {

	public void onSuccess(User[] recipients);

}

/**
 * Synchronous: it maps each group id to a User built from the in-memory group, and calls back
 * before returning.
 */
public void resolveLocalUsers(String[] recipientsId, UsersCallback callback) {

	// The array matches the input length, so an id with no known group leaves a null slot at its
	// position.
	User[] users = new User[recipientsId.length];

	if (recipientsId.length > 0) {

		for (int i = 0; i < recipientsId.length; i++) {

			ChatGroup chatGroup = ChatManager.getInstance().getMessageFactory().getGroup(recipientsId[i]);
			// The group id becomes the email, the topic the alias and the display name the
			// occupation.
			if (chatGroup != null) {

				User user = new UserAccount();
				user.setEmail(chatGroup.getGroupId());
				user.setAlias(chatGroup.getTopic());
				user.setOccupation(chatGroup.getDisplayName());
				users[i] = user;
			}
		}
	}

	// Called even for an empty input, with an empty array.
	callback.onSuccess(users);

}

/**
 * Outcome hooks for verifySmsCode, one per server status the method tells apart.
 */
public interface SmsCallback {

	void onSuccess();

	void onError(Exception result);

	void onCodeInvalid();

	void onCodeExpired();

	void onTooManyAttempts();

}


/**
 * Checks an SMS code for a phone number with a "sms_verification_code" request.
 */
public void verifySmsCode(String code, String phone, final SmsCallback callback) {

	HttpClient requestManager = new HttpClient(context);

	String serverEndpoint = Config.getInstance().getLabel();

	// read server token
	String serverToken  =  Preferences.getEncryptedOrPlainPref(context, "SERVER_TOKEN");
	// Unlike the other requests here, the credentials come from preferences and the device id
	// rather than from a User object.
	String eposta  =  Preferences.getEncryptedOrPlainPref(context, "CLIENT_MAIL");
	String clientId = DeviceInfo.getDeviceId(context);


	ResponseCallback callback2 = new  ResponseCallback<String>() {

		@Override
		public void onSuccess(String result) {
			
			Log.d("!!!","PROFILE_UPDATE CALLBACK"+result);
			
			try {
				JSONObject jsonObject = new JSONObject(result);

				String status = jsonObject.getString("status");
				// Status "200" maps to onSuccess, "600" to onCodeInvalid, "601" to onCodeExpired
				// and "602" to onTooManyAttempts; any other status passes the server's reason to
				// onError.
				if (status.equals("200")) {

					callback.onSuccess();


				}
				else if (status.equals("600")) {
					callback.onCodeInvalid();

				} else if (status.equals("601")) {

					callback.onCodeExpired();

				}
				else if (status.equals("602")) {
					callback.onTooManyAttempts();

				}
				else {

					String reason = jsonObject.getString("reason");
					callback.onError(new Exception(reason));

				}

			} catch (JSONException jsonEx) {
				// A parse failure is only logged, so the callback gets no call.
				Log.d("!!!","PROFILE_UPDATE JSON PARSE HATASI");
			}
		}

		@Override
		public void onError(Exception result) {

			Log.e("!!!","PROFILE_UPDATE CALLBACK ERROR ", result);
			callback.onError(result);

		}
	};

	Map queryParamsMap = new HashMap();
	queryParamsMap.put("task", "sms_verification_code");
	queryParamsMap.put("eposta", eposta);
	queryParamsMap.put("clientid", clientId);
	queryParamsMap.put("token", serverToken);
	queryParamsMap.put("phone", phone);
	queryParamsMap.put("smscode", code);


	Log.d("!!!","query: "+queryParamsMap.get("task"));

	requestManager.sendPost(callback2, serverEndpoint, queryParamsMap);
}


/**
 * Outcome hooks for setPhone, one per server status the method tells apart.
 */
public interface PhoneCallback {

	public void onSuccess(String validTill, String message);

	public void onError(Exception result);

	public void onLimitReached(String message);

	public void onRetryLater(String validTill, String message);

	public void onBlocked(String message);
}

/**
 * Registers a phone number with a "phone_set" request and reports the server's answer.
 */
public void setPhone(String phoneNumber, final PhoneCallback callback) {

	String task = "phone_set";
	User mainUser = ServiceLocator.getInstance().getSession();

	HttpClient requestManager = new HttpClient(context);

	String serverEndpoint = Config.getInstance().getLabel();

	ResponseCallback callback2 = new  ResponseCallback<String>() {
		@Override
		public void onSuccess(String result) {
			Log.d("!!!","PROFILE_UPDATE CALLBACK"+result);
			try {
				JSONObject jsonObject = new JSONObject(result);

				String status = jsonObject.getString("status");
				// "reason" is read before the status check, so a reply without it goes to the
				// catch block and no callback fires.
				String message = jsonObject.getString("reason");
				if (status.equals("200")) {
						// On "200", the "seconds" field is returned as the validity period; "557"
						// uses the same field as the retry delay.
						String validTill = jsonObject.getString("seconds");

					callback.onSuccess(validTill , message);
				}
				else if (status.equals("556")) {
					
					// "556" maps to onLimitReached, "557" to onRetryLater and "558" to onBlocked,
					// each with the server's reason text.
					callback.onLimitReached(message);
				}
				else if (status.equals("557")) {
					String retryLater = jsonObject.getString("seconds");
					callback.onRetryLater(retryLater, message);
				}
				else if (status.equals("558")) {
					
					callback.onBlocked(message);
				}
				else {

					callback.onError(new Exception(message));
				}

			} catch (JSONException jsonEx) {
				Log.d("!!!","PROFILE_UPDATE JSON PARSE HATASI");
			}
		}

		/*
		 * Interface to call to receive the  callback
		 * */
		@Override
		public void onError(Exception result) {

			Log.e("!!!","PROFILE_UPDATE CALLBACK ERROR ", result);
			callback.onError(result);

		}
	};

	Map queryParamsMap = new HashMap();
	queryParamsMap.put("task", task);
	queryParamsMap.put("eposta", mainUser.getEmailAddress());
	queryParamsMap.put("clientid", mainUser.getFirstName());
	queryParamsMap.put("token", mainUser.getLastName());
	queryParamsMap.put("phone", phoneNumber);

	Log.d("!!!","query: "+queryParamsMap.get("task"));

	requestManager.sendPost(callback2, serverEndpoint, queryParamsMap);
}


/**
 * Result hook for setSharePerm.
 */
public interface SharePermCallback {

	public void onSuccess();

	public void onError(Exception result);


}


/**
 * Sets the share permission toward one peer with a "set_share_perm" request.
 */
public void setSharePerm(String peer, boolean status, final SharePermCallback callback) {
	
	String task = "set_share_perm";
	User mainUser = ServiceLocator.getInstance().getSession();

	HttpClient requestManager = new HttpClient(context);

	String serverEndpoint = Config.getInstance().getLabel();

	ResponseCallback callback2 = new  ResponseCallback<String>() {
		@Override
		public void onSuccess(String result) {
			
			Log.d("!!!","PROFILE_UPDATE CALLBACK"+result);
			
			try {
				JSONObject jsonObject = new JSONObject(result);

				String status = jsonObject.getString("status");
				if (status.equals("200")) {

					callback.onSuccess();
				}

			} catch (JSONException jsonEx) {
				Log.d("!!!","PROFILE_UPDATE JSON PARSE HATASI");
				callback.onError(jsonEx);
			}
		}

		@Override
		public void onError(Exception result) {

			Log.e("!!!","PROFILE_UPDATE CALLBACK ERROR ", result);
			callback.onError(result);

		}
	};

	Map queryParamsMap = new HashMap();
	queryParamsMap.put("task", task);
	queryParamsMap.put("eposta", mainUser.getEmailAddress());
	queryParamsMap.put("clientid", mainUser.getFirstName());
	queryParamsMap.put("token", mainUser.getLastName());
	queryParamsMap.put("to", peer);
	// Sent as "true" or "false"; setSharePermGroup sends "1" or "0" instead.
	queryParamsMap.put("value", String.valueOf(status));

	Log.d("!!!","query: "+queryParamsMap.get("task"));

	requestManager.sendPost(callback2, serverEndpoint, queryParamsMap);
}

/**
 * Result hook for the share-permission checks; onError carries the message that was checked.
 */
public interface ShareFileCallback {

	public void onSuccess();

	public void onError(Exception result, Message message);
}


/**
 * Checks only the first message whose size is 0, then stops; when no message has size 0, onSuccess
 * is called at once. createMessage sets size 1, so messages it built skip the check.
 */
public void checkSharePermissions(List<Message> messages, ShareFileCallback callback) {

	boolean errorFound = false;

	for (int i = 0; i < messages.size(); i++) {

		Message message = messages.get(i);

		// For example, with sizes [1, 0, 0], only the second message is checked, and its result
		// alone decides the outcome.
		if (message.getSize() == 0) {

			errorFound = true;

			checkFileSharePermission(message, callback);

			break;
		}
	}

	// Fires only when no message needed a server check; otherwise checkFileSharePermission answers
	// asynchronously.
	if (!errorFound) {
		callback.onSuccess();
	}
}


/**
 * Asks the server whether one message's file may be shared, using the direct or group variant of
 * the request.
 */
public void checkFileSharePermission(final Message message, final ShareFileCallback callback) {

	String task = "share_file_perm";
	User mainUser = ServiceLocator.getInstance().getSession();

	HttpClient requestManager = new HttpClient(context);

	String serverEndpoint = Config.getInstance().getLabel();

	ResponseCallback callback2 = new  ResponseCallback<String>() {
		@Override
		public void onSuccess(String result) {

			Log.d("!!!","PROFILE_UPDATE CALLBACK"+result);

			try {
				JSONObject jsonObject = new JSONObject(result);

				String status = jsonObject.getString("status");
				// A status other than "200" produces no callback.
				if (status.equals("200")) {

					Boolean canShare = jsonObject.getBoolean("permission");

					if (canShare) {
						callback.onSuccess();
					}
					else {
						// A "200" reply with permission false is reported as an error carrying the
						// checked message.
						callback.onError(new Exception("no permission"), message);
					}
				}

			} catch (JSONException jsonEx) {
				Log.d("!!!","PROFILE_UPDATE JSON PARSE HATASI");
				callback.onError(jsonEx, message);
			}
		}

		@Override
		public void onError(Exception result) {

			Log.e("!!!","PROFILE_UPDATE CALLBACK ERROR ", result);
			callback.onError(result, message);

		}
	};

	Map queryParamsMap = new HashMap();
	// A direct message is checked against its sender; any other channel uses the message location,
	// which createMessage sets to the group id for group messages.
	if (message.getChannelType().equals("direct")) {
		task = "share_file_perm";
		queryParamsMap.put("to", message.getSender());
	}
	else {

		task = "share_file_perm_group";
		queryParamsMap.put("groupid", message.getLocation());
	}

	queryParamsMap.put("task", task);
	queryParamsMap.put("eposta", mainUser.getEmailAddress());
	queryParamsMap.put("clientid", mainUser.getFirstName());
	queryParamsMap.put("token", mainUser.getLastName());

	Log.d("!!!","query: "+queryParamsMap.get("task"));

	requestManager.sendPost(callback2, serverEndpoint, queryParamsMap);
}


/**
 * Result hook for sendSharedFile.
 */
public interface SharedFileCallback {

	public void onSuccess(final SharedFileInfo message);

	public void onError(Exception result);
}

/**
 * Reports a shared file to the server with a "shared_file" request, copying each field from the
 * SharedFileInfo.
 */
public void sendSharedFile(final SharedFileInfo outgoing, final SharedFileCallback callback) {

	User mainUser = ServiceLocator.getInstance().getSession();

	HttpClient requestManager = new HttpClient(context);

	String serverEndpoint = Config.getInstance().getLabel();

	// Every value is taken from the outgoing object as a string and sent unchanged.
	String fileowner = outgoing.getFileOwner();
	String to=outgoing.getConversation();
	String messageType = outgoing.getMessageType();
	String forwarded = outgoing.getForwarded();
	String textChar = outgoing.getTextChar();
	String filesize = outgoing.getFileSize();
	String filehash = outgoing.getFileHash();
	String packagename= outgoing.getPackageName();

	ResponseCallback callback2 = new  ResponseCallback<String>() {
		@Override
		public void onSuccess(String result) {

			Log.d("!!!","PROFILE_UPDATE CALLBACK"+result);

			try {
				JSONObject jsonObject = new JSONObject(result);

				String status = jsonObject.getString("status");
				if (status.equals("200")) {


					// The caller receives the same object it passed in; a status other than "200"
					// produces no callback.
					callback.onSuccess(outgoing);

				}

			} catch (JSONException jsonEx) {
				Log.d("!!!","PROFILE_UPDATE JSON PARSE HATASI");
				callback.onError(jsonEx);
			}
		}

		@Override
		public void onError(Exception result) {

			Log.e("!!!","PROFILE_UPDATE CALLBACK ERROR ", result);
			callback.onError(result);

		}
	};

	Map queryParamsMap = new HashMap();
	queryParamsMap.put("task", "shared_file");
	queryParamsMap.put("eposta", mainUser.getEmailAddress());
	queryParamsMap.put("clientid", mainUser.getFirstName());
	queryParamsMap.put("token", mainUser.getLastName());
	queryParamsMap.put("fileowner", fileowner);
	queryParamsMap.put("conversation", to);
	queryParamsMap.put("message_type", messageType);
	queryParamsMap.put("forwarded", forwarded);
	queryParamsMap.put("textchar", textChar);
	queryParamsMap.put("filesize", filesize);
	queryParamsMap.put("filehash", filehash);
	queryParamsMap.put("package_name",packagename);

	Log.d("!!!","query: "+queryParamsMap.get("task"));

	requestManager.sendPost(callback2, serverEndpoint, queryParamsMap);
}


/**
 * Reports a call with one peer through a "suspectcall" request; the reply is only parsed and
 * logged.
 */
public void sendSuspectCall(String peer) {

	User mainUser = ServiceLocator.getInstance().getSession();

	HttpClient requestManager = new HttpClient(context);

	String serverEndpoint = Config.getInstance().getLabel();

	ResponseCallback callback2 = new  ResponseCallback<String>() {
		@Override
		public void onSuccess(String result) {

			Log.d("!!!","PROFILE_UPDATE CALLBACK"+result);

			try {
				JSONObject jsonObject = new JSONObject(result);

				String status = jsonObject.getString("status");
				if (status.equals("200")) {


				}

			} catch (JSONException jsonEx) {
				Log.d("!!!","PROFILE_UPDATE JSON PARSE HATASI");
				jsonEx.printStackTrace();
			}
		}

		@Override
		public void onError(Exception result) {

			Log.e("!!!","PROFILE_UPDATE CALLBACK ERROR ", result);
			result.printStackTrace();

		}
	};


	// The participant list always holds the session user's email first and then the peer.
	List<String> peers = new ArrayList<>();
	peers.add(mainUser.getEmailAddress());
	peers.add(peer);
	
	String jsonList = StringUtils.listToJson(peers);
	
	long timestamp = DateHelper.currentTimeMillis();
	
	Map queryParamsMap = new HashMap();
	queryParamsMap.put("task", "suspectcall");
	queryParamsMap.put("eposta", mainUser.getEmailAddress());
	queryParamsMap.put("clientid", mainUser.getFirstName());
	queryParamsMap.put("token", mainUser.getLastName());
	// The two participants are sent as a JSON list string.
	queryParamsMap.put("participants", jsonList);

	Log.d("!!!","query: "+queryParamsMap.get("task"));

	requestManager.sendPost(callback2, serverEndpoint, queryParamsMap);
}

/**
 * Result hook for setSharePermGroup.
 */
public interface SharePermGroupCallback {

	public void onSuccess();

	public void onError(Exception result);


}

/**
 * Sets the share permission for a group with a "set_share_perm_group" request.
 */
public void setSharePermGroup(String groupId, boolean status, final SharePermGroupCallback callback) {

	User mainUser = ServiceLocator.getInstance().getSession();

	HttpClient requestManager = new HttpClient(context);

	String serverEndpoint = Config.getInstance().getLabel();

	// true is sent as "1" and false as "0".
	String value = "0";

	if (status) {
		value = "1";
	}

	ResponseCallback callback2 = new  ResponseCallback<String>() {
		@Override
		public void onSuccess(String result) {

			Log.d("!!!","PROFILE_UPDATE CALLBACK"+result);

			try {
				JSONObject jsonObject = new JSONObject(result);

				String status = jsonObject.getString("status");
				if (status.equals("200")) {

					callback.onSuccess();
				}

			} catch (JSONException jsonEx) {
				Log.d("!!!","PROFILE_UPDATE JSON PARSE HATASI");
				callback.onError(jsonEx);
			}
		}

		@Override
		public void onError(Exception result) {

			Log.e("!!!","PROFILE_UPDATE CALLBACK ERROR ", result);
			callback.onError(result);

		}
	};

	Map queryParamsMap = new HashMap();
	queryParamsMap.put("task", "set_share_perm_group");
	queryParamsMap.put("eposta", mainUser.getEmailAddress());
	queryParamsMap.put("clientid", mainUser.getFirstName());
	queryParamsMap.put("token", mainUser.getLastName());
	queryParamsMap.put("groupid", groupId);


	queryParamsMap.put("value", value);

	Log.d("!!!","query: "+queryParamsMap.get("task"));

	requestManager.sendPost(callback2, serverEndpoint, queryParamsMap);
}

/**
 * Reports a screenshot in a conversation through a "screenshot" request; the reply is only parsed
 * and logged, and there is no callback.
 */
public void sendScreenshotNotice( String conversation) {

	User mainUser = ServiceLocator.getInstance().getSession();

	HttpClient requestManager = new HttpClient(context);

	String serverEndpoint = Config.getInstance().getLabel();
	ResponseCallback callback2 = new  ResponseCallback<String>() {
		@Override
		public void onSuccess(String result) {

			Log.d("!!!","PROFILE_UPDATE CALLBACK"+result);

			try {
				// The parsed object is discarded; parsing only surfaces a non-JSON reply in the
				// log.
				new JSONObject(result);

			} catch (JSONException jsonEx) {
				Log.d("!!!","PROFILE_UPDATE JSON PARSE HATASI");
			}
		}

		@Override
		public void onError(Exception result) {

			Log.e("!!!","PROFILE_UPDATE CALLBACK ERROR ", result);

		}
	};

	Map queryParamsMap = new HashMap();
	queryParamsMap.put("task", "screenshot");
	queryParamsMap.put("eposta", mainUser.getEmailAddress());
	queryParamsMap.put("clientid", mainUser.getFirstName());
	queryParamsMap.put("token", mainUser.getLastName());
	queryParamsMap.put("conversation", conversation);

	Log.d("!!!","query: "+queryParamsMap.get("task"));

	requestManager.sendPost(callback2, serverEndpoint, queryParamsMap);

}

/**
 * Builds an outgoing Message from the metadata map, writes it and its status to the database, then
 * reports it to the listener at once.
 */
public Message createMessage(String recipientId, String action, byte[] thumbnail, String mimeType, String path, Map<String, Object> metadata, final MessageListener listener) {

	// The sender is the logged user, and the recipient id is also used as the recipient's full
	// name.
	Message message = new Message();

	User loggedUser = ChatManager.getInstance().getLoggedUser();
	message.setSender(loggedUser.getEmail());
	message.setSenderFullname(loggedUser.getDisplayName());
	message.setRecipient(recipientId);
	message.setRecipientFullname(recipientId);
	// A new message starts with status 0.
	message.setStatus(0L);
	message.setMimeType(mimeType);
	message.setThumbnail(thumbnail);
	message.setType(action);
	// data
	String replyId = (String)metadata.get("replyid");
	// A missing or empty "replyid" becomes "", so the file-name field never holds null.
	if (!StringUtils.isNotEmpty(replyId)) {
		// set empty if null
		replyId = "";
	}
	message.setFileName(replyId);

	// A missing or empty forward id is stored as "", which forwardMessages later reads as "not
	// forwarded".
	String forwardId = (String)metadata.get("forwardid");
	if (!StringUtils.isNotEmpty(forwardId)) {
		// set empty if null
		forwardId = "";
	}
	message.setThumbnailUrl(forwardId);
	// The location is set to the recipient id further down for groups; non-group messages get a
	// null location.
	if (path.equals("group")) {
		message.setLocation(message.getLocation());
	}
	else {

		message.setLocation(null);
	}
	// The path argument is the channel type, "group" or any other value.
	message.setChannelType(path);
	message.setMetadata(metadata);

	Log.d(TAG, "sendTextMessage.message: "+message.toString());

	// initialize

	message.setSize(1);


	// These casts need exact boxed types: Integer for filepartitionsize, partcount,
	// number_of_pages and file_id, Long for timestamp and filesize. A missing key or another
	// numeric type throws before anything is stored.
	int filepartitionsize = (int)metadata.get("filepartitionsize");
	int partcount = (int)metadata.get("partcount");
	String filename  = (String)metadata.get("filename");
	int number_of_pages = (int)metadata.get("number_of_pages");
	String messageId = (String)metadata.get("mid");
	// The timestamp must be supplied in the metadata; it is not generated here.
	long timestamp = (long)metadata.get("timestamp");
	byte[] previewKey = ((byte[])metadata.get("imagepreview"));
	String iv = (String)metadata.get("filepath");
	String hash = (String)metadata.get("hash");
	int file_id = (int)metadata.get("file_id");
	// update the messages properties
	message.setCaption((String)metadata.get("blurred_base64"));
	message.setDuration((long)metadata.get("filesize"));
	// Stores the file fields in the same Message fields that SendTask.onPreExecute later reads
	// back into params.
	message.setWidth(partcount);
	message.setHeight(filepartitionsize);
	message.setUrl(filename);
	message.setPageCount(number_of_pages);
	message.setTimestamp(timestamp);
	message.setEncryptionKey(previewKey);
	message.setIv(iv);
	message.setSubject(hash);
	message.setFlags(file_id);

	Log.d(TAG, "Generated messagedId with value : "+messageId);
	// The "mid" value is used as the id when it is present.
	message.setId(messageId);

	// Without a "mid", an id is generated from md5 of a random int, the sender email and the
	// timestamp, so two messages with the same timestamp still get different ids.
	if (!StringUtils.isNotEmpty(messageId)) {
		String generatedMessageID =  Crypto.md5(String.valueOf(new Random().nextInt())+loggedUser.getEmail()+String.valueOf(timestamp));

		message.setId(generatedMessageID);
	}
	// Group messages keep the group id as their location, which checkFileSharePermission sends as
	// groupid.
	if (path.equals("group")) {

		// initialize
		message.setLocation(recipientId);
	}



	// write to DB
	SQLiteDatabase dbWrite =  ChatDatabase.getInstance(getContext()).getWritableDatabase(this.loggedUser.getPassword());
	// The database row id becomes the local id, linking the message to its stored record.
	long recordID =  ChatDatabase.getInstance(getContext()).addMessage(dbWrite, message);
	message.setLocalId(recordID);
	// The status record is written with the channel path right after the message row.
	ChatDatabase.getInstance(getContext()).addMessageStatus(dbWrite, message, path);

	// The thumbnail is cleared only after the database write, so the stored row keeps it.
	if (!action.equals("image") && !action.equals("text")) {
		// set the thumbnail to null since it will not be used when updating the UI
		message.setThumbnail((byte[])null);
	}

	// onMessageError is the readiness signal here: SendTask's listeners forward it to
	// onMessageReady and count it toward onUsers.
	if (listener != null) {
		listener.onMessageError(message, null);
	}

	// The returned message already carries its final id and local id.
	return message;
}


}
