/*
 * Runs one incoming call as a foreground service. onStartCommand reads the caller, room and call
 * type from the start intent, posts the ringing notification, plays the ring tone and takes
 * transient exclusive audio focus. The ChatNotifier callbacks, registered in onCreate, update the
 * matching CallRecord and send call messages. The caller and the logged user sit in static fields
 * so that the static helpers notifyMessageSent, notifyMessageDelivered and
 * saveMessageToConversation can reach them, which means onStartCommand has to run before any of
 * those is called. onDestroy unregisters the screen receiver, undoes the ring mute and removes the
 * event listener.
 */
package com.melvarex.dev.ui.call;

import app.chat.ChatManager;
import app.chat.CallNotifier;
import app.chat.CallRecord;
import app.chat.CallCallback;
import app.chat.CallSoundPlayer;
import app.chat.ChatActions;
import app.chat.ChatDatabase;
import app.chat.ChatNotifier;
import app.chat.ChatSettings;
import app.chat.Clock;
import app.chat.Conversation;
import app.chat.CallsHandler;
import app.chat.ConversationManager;
import app.chat.ConversationMessagesHandler;
import app.chat.GlideUtils;
import app.chat.ImageUtils;
import app.chat.User;
import app.chat.Message;
import app.chat.MessageListener;
import app.chat.MeetingUtils;
import app.chat.ChatException;
import app.chat.SettingsCallback;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;

import com.melvarex.dev.AppContext;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.melvarex.dev.R;
import com.melvarex.dev.notifications.CallNotificationButtonReceiver;

import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;

import org.jitsi.meet.sdk.BroadcastIntentHelper;

/**
 * Foreground service for one incoming call. It shows the call notification, rings, takes audio
 * focus and receives call events through the ChatNotifier callbacks. Every callback that ends the
 * call runs cleanupCall and then stopSelf, except onCallAccepted, which leaves the service running.
 */
public class IncomingCallService extends Service implements ChatNotifier {

    /**
     * Last value read from the zen_mode global setting. Zero lets the ring tone play and lets
     * onDestroy unmute the ring stream. When a later read fails, the field keeps its earlier
     * value.
     */
    private int zenMode = 0;
    private AudioManager audioManager;
    /**
     * Ring stream mute state captured before IncomingScreenReceiver can mute the stream on screen
     * off, so onDestroy unmutes only a ring that was audible at start. Stays false below API 23.
     */
    private boolean wasMuted=false;
    /**
     * Kept so that cleanupCall can abandon the same request that was taken on API 26 and later.
     */
    private AudioFocusRequest focusRequest;
    private Context context;
    /**
     * Static like currentUser so the static helpers can use it; each start command replaces both.
     */
    private static User recipient; //the caller
    /**
     * Copied from the start intent extras. roomName is the key used to find the CallRecord in most
     * callbacks.
     */
    private String roomName,callType,channelType,voipIdentifier;
    private static User currentUser;
    /**
     * Source of every CallRecord lookup here, and the registry this service joins in onCreate and
     * leaves in onDestroy.
     */
    private CallsHandler contactHandler;
    /**
     * Written by cleanupCall and read in the avatar image callbacks. Volatile so each read sees
     * the latest write.
     */
    private volatile boolean callEnded = false;

    /**
     * Returns null because the service is started, not bound.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = getApplicationContext();
        contactHandler = ChatManager.getInstance().getContactHandler();
        // Registration happens before onStartCommand fills the call fields, so a callback that
        // arrives in between finds them null.
        contactHandler.upsertOnCallEventsListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A stop command, or a restart with no intent, only ends the current call.
        if (intent == null || "STOPFOREGROUND_ACTION".equals(intent.getAction())) {
            cleanupCall();
            stopSelf();
            return START_NOT_STICKY;
        }
        // Cleared so that the avatar callbacks of this call may post again after an earlier call's
        // cleanupCall set the flag.
        callEnded = false;

        // Expected to be a serializable User. The notification methods below read its address,
        // name and picture URL, so a missing extra fails there.
        recipient = (User) intent.getSerializableExtra("BUNDLE_RECIPIENT");
        roomName = intent.getStringExtra("roomName");
        callType = intent.getStringExtra("callType");
        channelType = intent.getStringExtra("channelType") ;
        voipIdentifier = intent.getStringExtra("voipIdentifier");
        // The logged user's password opens the encrypted database in the callbacks and the static
        // helpers.
        currentUser = ChatManager.getInstance().getLoggedUser();

        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Below Android 12 the call is started right away. On 12 and later the accept action opens
        // IncomingInvitationActivity directly, with voipIdentifier and an accept marker in its
        // extras.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            ChatActions.getInstance().startCall(recipient, callType, roomName, channelType,voipIdentifier,false,false);
        }

        // Posts the notification and calls startForeground before the ring tone starts.
        showIncomingCallNotification(context, recipient, roomName, callType, channelType);

        try {
            // The read throws when the setting is absent. The catch then leaves zenMode at its
            // earlier value, and the finally still decides on the tone. Example: with the setting
            // absent on a fresh service, zenMode stays 0 and the tone plays.
            zenMode = Settings.Global.getInt(getContentResolver(), "zen_mode");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (zenMode == 0) {
                CallSoundPlayer.getInstance(context).playIncomingSound();
            }
        }

        // isStreamMute exists from API 23. This read comes before the screen receiver is
        // registered, because that receiver may mute the ring stream and the read would then
        // capture its mute.
        if (Build.VERSION.SDK_INT >= 23) {
            wasMuted = audioManager.isStreamMute(AudioManager.STREAM_RING);
        }

        // Below API 26, focus is requested for the ring stream with no listener. From 26 on, a
        // request object is built and stored so it can be abandoned later. Transient exclusive
        // gain asks other audio to pause and stay silent.
        if(Build.VERSION.SDK_INT < 26){
            audioManager.requestAudioFocus(null, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
        }else {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE).build();
            audioManager.requestAudioFocus(focusRequest);
        }

        // Screen on and off broadcasts reach only receivers registered at runtime, so this
        // receiver is registered here rather than declared statically.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, intentFilter);

        // START_STICKY makes the system restart a killed service with a null intent, which the
        // first branch turns into a stop.
        return START_STICKY;
    }

    /**
     * One receiver instance per service, so the unregister in onDestroy matches the registration.
     */
    final BroadcastReceiver screenReceiver = new IncomingScreenReceiver();

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(screenReceiver);
        } catch (IllegalArgumentException e) {
            // not registered when the service ended from a stop command or a restart
        }

        if(audioManager!=null){
            try {
                // Undoes a mute that IncomingScreenReceiver may have set, but only when zen_mode
                // read 0 and the ring was unmuted at start. Example: with wasMuted true, the
                // stream stays muted.
                if(zenMode==0 && !wasMuted){
                    audioManager.setStreamMute(AudioManager.STREAM_RING, false);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // contactHandler was set in onCreate, so it is non-null here once onCreate has run.
        contactHandler.removeOnCallEventsListener(this);
    }

    @Override
    public void onCallAccepted(String userId, String id) {
        // Sets status 5 on this room's record, then removes the notification and stops the ring.
        // userId and id are not used.
        markCallCanceled();
        cleanupCall();
    }

    @Override
    public void onCallRejected(String roomId, String type, String tag) {
        // Builds the reject answer from the room and type passed to the callback, not from the
        // fields set at start.
        String jsonRejected = MeetingUtils.createCallInvitationJson(
                roomId,
                type,
                "call_invitation_answer_reject",
                "");

        // The reject goes to the static recipient with empty metadata and type call. cleanupCall
        // and stopSelf run as soon as this call returns, without waiting for the listener.
        ChatManager.getInstance().sendMessage(
                recipient,
                jsonRejected,
                channelType,
                new HashMap<String, String>(),
                "call",
                new MessageListener() {
                    @Override
                    public void onMessageError(Message message, ChatException s) {
                        // When the send fails, the handler's user id is cleared, and the room's
                        // record, if one is found, gets status 3 and is reported to the value
                        // listener on the calling thread.
                        ChatManager.getInstance().getContactHandler().setUserId(null);
                        CallRecord callRecord  = ChatManager.getInstance().getContactHandler().findById(roomId);

                        if(callRecord!=null) {
                            Clock.currentTimeMillis();
                            callRecord.setNewFlag(false);
                            // Status 3 with newFlag false. The missed-call paths in onCallEnded and
                            // onCallMissed use status 3 with newFlag true.
                            callRecord.setCallStatus(3);
                            ChatManager.getInstance().getContactHandler().updateCall(callRecord);
                            CallCallback listener = contactHandler.getValueListener();
                            if (listener != null) {
                                listener.onSuccess(callRecord);
                            }
                        }

                        // The record is also written to the encrypted database, opened with the
                        // logged user's password.
                        SQLiteDatabase db2 = ChatDatabase.getInstance(IncomingCallService.this).getWritableDatabase(currentUser.getPassword());
                        ChatDatabase.getInstance(IncomingCallService.this).updateCall(db2,callRecord);
                    }

                    @Override
                    public void onMessageDelivered(Message message, ChatException dbmessageStatus) {
                    }

                    @Override
                    public void onMessageRead(Message message, ChatException status) {
                    }
                }
        );

        cleanupCall();
        stopSelf();
    }

    @Override
    public void onCallHungUp(String roomId, String type, String userId) {
        // Looks up the record by the room id carried by the event.
        CallRecord callRecord = ChatManager.getInstance().getContactHandler().findById(roomId);
        SQLiteDatabase db = ChatDatabase.getInstance(this).getWritableDatabase(currentUser.getPassword());

        HashMap<String, String> metadata = new HashMap<>();
        // Only a hang-up for this service's room, after the invitation activity reports
        // acceptance, updates the record and may send a message. Any other hang-up just stops the
        // ringing and the service.
        if (IncomingInvitationActivity.isCallAccepted() && roomId.equals(roomName)) {

            if(callRecord!=null) {
                callRecord.setEndTime(Clock.currentTimeMillis());
                // Caller side 0 gets status 2 and side 1 gets status 6. Any other side keeps its
                // status, though the end time is still set.
                if(callRecord.getCallerSide() == 0){
                    callRecord.setCallStatus(2);
                } else if(callRecord.getCallerSide() == 1){
                    callRecord.setCallStatus(6);
                }
                ChatManager.getInstance().getContactHandler().updateCall(callRecord);
            }
            ChatDatabase.getInstance(this).updateCall(db, callRecord);

            // When the current user is the one hanging up, the handler's user name is sent as text
            // of type call. The listener only logs.
            if (userId.equals(currentUser.getEmail())) {
                String message = ChatManager.getInstance().getContactHandler().getUserName();
                ChatManager.getInstance().sendMessage(
                        recipient, message, channelType, metadata, "call", new MessageListener() {
                            @Override
                            public void onMessageError(Message message, ChatException status) {
                                Log.d("!!!", "onBeforeMessageSent");
                            }

                            @Override
                            public void onMessageDelivered(Message message, ChatException status) {
                                Log.d("!!!", "onMessageSentComplete");
                            }

                            @Override
                            public void onMessageRead(Message message, ChatException status) {
                                Log.d("!!!", "onMessageTokenNotValid");
                            }
                        });
            }
        }
        cleanupCall();
        stopSelf();
    }

    @Override
    public void onCallEnded(String message) {
        // Acceptance, as reported by IncomingInvitationActivity, chooses between closing out a
        // call that was taken and recording a missed one.
        if (IncomingInvitationActivity.isCallAccepted()) {
            // Looked up by this service's roomName, since the callback carries only a message.
            CallRecord callRecord = ChatManager.getInstance().getContactHandler().findById(roomName);

            if(callRecord!=null) {
                callRecord.setEndTime(Clock.currentTimeMillis());
                if(callRecord.getCallerSide() == 0){
                    callRecord.setCallStatus(2);
                } else if(callRecord.getCallerSide() == 1){
                    callRecord.setCallStatus(6);
                }
                ChatManager.getInstance().getContactHandler().updateCall(callRecord);
            }

            SQLiteDatabase db = ChatDatabase.getInstance(this).getWritableDatabase(currentUser.getPassword());
            ChatDatabase.getInstance(this).updateCall(db,callRecord);
        } else {
            CallRecord callRecord = ChatManager.getInstance().getContactHandler().findById(roomName);

            if(callRecord!=null) {
                Clock.currentTimeMillis();
                // An existing record becomes a new missed call: newFlag is true and status is 3,
                // and the end time is left as it was.
                callRecord.setNewFlag(true);
                callRecord.setCallStatus(3);
                ChatManager.getInstance().getContactHandler().updateCall(callRecord);
                CallCallback listener = contactHandler.getValueListener();
                if (listener != null) {

                    // The listener is called on the main thread.
                    new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(callRecord));

                }

                SQLiteDatabase db = ChatDatabase.getInstance(this).getWritableDatabase(currentUser.getPassword());
                ChatDatabase.getInstance(this).updateCall(db,callRecord);

                HashMap<String, String> metadata = new HashMap<>();
                // Sends an empty message typed with this call's callType. If the send fails, the
                // message is still stored in the caller's conversation and listeners are told on
                // the main thread.
                ChatManager.getInstance().sendMessage(recipient, "", channelType, metadata, callType, new MessageListener() {
                    @Override
                    public void onMessageError(Message message, ChatException status) {
                        saveMessageToConversation(message,context);

                        new Handler(Looper.getMainLooper()).post(() -> notifyMessageSent(message));
                    }

                    @Override
                    public void onMessageDelivered(Message message, ChatException status) {

                    }

                    @Override
                    public void onMessageRead(Message message, ChatException status) {

                    }
                });
            } else {
                // save call to log
                Long dateNow = Clock.currentTimeMillis();

                // With no record for the room, a new one is built: the caller's address as call
                // id, start time now, end time and transfer data 0, caller side 0, and the ended
                // message as note. It is saved both to the database and to the handler.
                CallRecord callRecordMissed = new CallRecord();
                callRecordMissed.setCallId(recipient.getEmail());
                callRecordMissed.setRoomName(roomName);
                callRecordMissed.setStartTime(dateNow);
                callRecordMissed.setEndTime(Long.valueOf(0));
                callRecordMissed.setTransferData(Long.valueOf(0));
                callRecordMissed.setCallerSide(0);
                callRecordMissed.setNewFlag(false);
                callRecordMissed.setCallType(callType);
                callRecordMissed.setCallStatus(3);
                callRecordMissed.setNote(message);

                contactHandler.saveCallToDatabase(callRecordMissed);
                contactHandler.upsertCall(callRecordMissed);
            }

            // Both unanswered branches end with the missed-call notification, built with this
            // call's callType.
            CallNotifier.getInstance().showMissedCallNotification(context, recipient, callType, channelType);
        }

        cleanupCall();
        stopSelf();
    }

    @Override
    public void onCallMissed(String message, String callid, String tag) {
        // The message parameter serves as the room id for the record lookup. callid stands where
        // other paths use the call type: in the missed-call notification, in the invitation JSON
        // and as the type of the empty message.
        ChatManager.getInstance().getContactHandler().setUserId(null);
        CallNotifier.getInstance().showMissedCallNotification(context, recipient, callid, channelType);

        CallRecord callRecord = ChatManager.getInstance().getContactHandler().findById(message);

        // Unlike the unanswered path of onCallEnded, this also sets the end time and calls the
        // listener on the current thread.
        if(callRecord!=null) {
            Long dateNow = Clock.currentTimeMillis();
            callRecord.setNewFlag(true);
            callRecord.setEndTime(dateNow);
            callRecord.setCallStatus(3);
            ChatManager.getInstance().getContactHandler().updateCall(callRecord);
            CallCallback listener = contactHandler.getValueListener();
            if (listener != null) {
                listener.onSuccess(callRecord);
            }
        }

        // Exchange invitation non answered
        HashMap<String, String> metadata = new HashMap<>();
        // The first message answers the invitation as not answered for this service's roomName;
        // its listener ignores every result.
        String jsonMessage = MeetingUtils.createCallInvitationJson(
                roomName,
                callid,
                "call_invitation_answer_not_answered",
                "");

        ChatManager.getInstance().sendMessage(
                recipient,
                jsonMessage,
                channelType,
                metadata,
                "call",
                new MessageListener() {
                    @Override
                    public void onMessageError(Message message, ChatException status) {
                    }

                    @Override
                    public void onMessageDelivered(Message message, ChatException status) {

                    }

                    @Override
                    public void onMessageRead(Message message, ChatException status) {

                    }
                });

        // The second message is empty and typed callid. If it fails, it is saved to the caller's
        // conversation.
        ChatManager.getInstance().sendMessage(recipient, "", channelType, metadata, callid, new MessageListener() {
            @Override
            public void onMessageError(Message message, ChatException status) {
                saveMessageToConversation(message,context);

                // This calls notifyMessageSent directly, without posting it to the main looper as
                // onCallEnded does.
                notifyMessageSent(message);
            }

            @Override
            public void onMessageDelivered(Message message, ChatException status) {

            }

            @Override
            public void onMessageRead(Message message, ChatException status) {

            }
        });

        cleanupCall();
        stopSelf();


    }

    @Override
    public void onCallMessageDelivered(String s) {

    }

    @Override
    public void onPeerHungUp(String recipientId, String userId) {
        // Broadcasts the Jitsi SDK hang-up intent within the app, so a meeting running here leaves
        // the room before the record is closed.
        Intent intent = BroadcastIntentHelper.buildHangUpIntent();
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        // Status follows the same caller-side rule as onCallHungUp, here with no check on
        // acceptance or room.
        CallRecord callRecord = ChatManager.getInstance().getContactHandler().findById(roomName);

        if(callRecord!=null) {
            callRecord.setEndTime(Clock.currentTimeMillis());
            if(callRecord.getCallerSide() == 0){
                callRecord.setCallStatus(2);
            } else if(callRecord.getCallerSide() == 1){
                callRecord.setCallStatus(6);
            }
            ChatManager.getInstance().getContactHandler().updateCall(callRecord);
        }

        SQLiteDatabase db = ChatDatabase.getInstance(this).getWritableDatabase(currentUser.getPassword());
        ChatDatabase.getInstance(this).updateCall(db,callRecord);

        cleanupCall();
        stopSelf();


    }

    @Override
    public void notifyRemoval(String userId, String msg, String tag) {

    }

    @Override
    public void onCallSignal(String userId, String msg, String tag) {

    }

    /**
     * Removes the notification, stops all sounds and releases audio focus. The caller decides
     * whether the service stops.
     */
    public void cleanupCall() {
        // Set first, so that an avatar callback running after this point does not post the
        // notification again.
        callEnded = true;
        stopForeground(true); // removes the notification instantly
        CallSoundPlayer.getInstance(context).stopAll();
        // audioManager is null when no start command got that far, such as a stop sent to a fresh
        // service. Below API 26 the null-listener focus is abandoned; from 26 on, only a stored
        // request is abandoned.
        if (audioManager != null) {
            if (Build.VERSION.SDK_INT < 26) {
                audioManager.abandonAudioFocus(null);
            } else if (focusRequest != null) {
                audioManager.abandonAudioFocusRequest(focusRequest);
            }
        }
    }

    /** Sets status 5 on the current call record. */
    private void markCallCanceled() {
        CallRecord callRecord = ChatManager.getInstance().getContactHandler().findById(roomName);
        if (callRecord != null) {
            callRecord.setCallStatus(5);
            ChatManager.getInstance().getContactHandler().updateCall(callRecord);
        }
    }

    /**
     * Needs recipient to be set by onStartCommand. The conversation map is keyed by the caller's
     * email, and nothing happens when no conversation or listener is registered.
     */
    public static void notifyMessageSent(Message message) {
        ConversationMessagesHandler conversation = (ConversationMessagesHandler) ChatManager.getInstance().getConversationMap().get(recipient.getEmail());
        if(conversation != null) {
            if(conversation.getMessageListener()!=null) {
                conversation.getMessageListener().onConversationChanged(message, "denemeeeee");
            }
        }
    }

    /**
     * Same lookup as notifyMessageSent, but the result is reported through onConversationDeleted.
     */
    public static void notifyMessageDelivered(Message message) {
        ConversationMessagesHandler conversation = (ConversationMessagesHandler) ChatManager.getInstance().getConversationMap().get(recipient.getEmail());
        if(conversation != null) {
            if(conversation.getMessageListener()!=null) {
                conversation.getMessageListener().onConversationDeleted(message, "denemeeeee");
            }
        }
    }

    /**
     * Updates or creates the caller's conversation summary for a call message and hands it to the
     * conversations listener with the tag from_service. Needs recipient and currentUser from
     * onStartCommand.
     */
    public static void saveMessageToConversation(Message message, Context context) {
        // Opened with the logged user's password. Here it is only read, for chat settings.
        SQLiteDatabase db = ChatDatabase.getInstance(context).getWritableDatabase(currentUser.getPassword());

        ConversationManager groupHandler = ChatManager.getInstance().getGroupHandler();
        Conversation groupItem = ChatManager.getInstance().getGroupHandler().findItemById(recipient.getEmail());
        String conversationId = recipient.getEmail();
        // A missing conversation gets a new direct one with one unread message, the fixed last
        // text, and the message's timestamp and type.
        if(groupItem == null) {

            groupItem = new Conversation();

            // Settings are looked up by the current user's address and copied to silent, status
            // text and creator id. When no settings exist, those fields keep their defaults.
            ChatSettings chatSettings = ChatDatabase.getInstance(context).getChatSettingsByCid(db, currentUser.getEmail());
            if (chatSettings != null) {
                groupItem.setSilent(chatSettings.getSilent());
                groupItem.setStatusText(chatSettings.getTone());
                groupItem.setCreatorId(chatSettings.getBlock());
            }

            groupItem.setConversationId(recipient.getEmail());
            groupItem.setIsNew(true);
            groupItem.setLastMessageText("message");
            groupItem.setRecipient(recipient.getEmail());
            groupItem.setRecipientFullname(recipient.getDisplayName());
            groupItem.setSender(recipient.getEmail());

            // The sender's display name falls back to the caller's address when the message sender
            // knows no such user.
            User sender = ChatManager.getInstance().getMessageSender().findUserById(conversationId);
            groupItem.setSenderFullname(sender != null ? sender.getDisplayName() : conversationId);

            groupItem.setStatus(200L);
            groupItem.setTimestamp(Long.valueOf(message.getTimestamp()));
            groupItem.setChannelType("direct");
            groupItem.setTitle(null);
            groupItem.setUnreadCount(1);
            groupItem.setMessageType(message.getType());

            // With the caller as recipient, the contact comes from the sender fields, and a null
            // sender name falls back to the sender address. Otherwise the contact comes from the
            // recipient fields.
            if(groupItem.getRecipient().equals(recipient.getEmail())) {
                groupItem.setContactId(groupItem.getSender());
                groupItem.setContactFullname(groupItem.getSenderFullname());
                String name = groupItem.getSenderFullname() != null ? groupItem.getSenderFullname() : groupItem.getSender();
                groupItem.setSenderFullname(name);
            } else {
                groupItem.setContactId(groupItem.getRecipient());
                groupItem.setContactFullname(groupItem.getRecipientFullname());
            }

            SettingsCallback settingsCallback = ChatManager.getInstance().getGroupHandler().getConversationsListener();
            if (settingsCallback != null) {
                settingsCallback.onMessageChanged(groupItem, "from_service");
            }
        } else {
            // An existing conversation takes the message id as source name, along with the message
            // type and timestamp.
            groupItem.setMessageType(message.getType());
            groupItem.setSourceName(message.getId());
            groupItem.setIsNew( true);
            groupItem.setLastMessageText("message");

            groupItem.setTimestamp(Long.valueOf(message.getTimestamp()));

            // If that chat is open, the item is not marked new and the unread count stays the
            // same. Otherwise the unread count grows by one, for example from 2 to 3.
            if(groupHandler.getCurrentChatId() != null && groupHandler.getCurrentChatId().equals(conversationId)) {
                groupItem.setIsNew(false);
            } else {
                groupItem.setUnreadCount(groupItem.getUnreadCount() + 1);
            }

            SettingsCallback settingsCallback = ChatManager.getInstance().getGroupHandler().getConversationsListener();
            if (settingsCallback != null) {
                settingsCallback.onMessageChanged(groupItem, "from_service");
            }
        }

    }

    public void showIncomingCallNotification(final Context context,final User recipient,final String roomName,final String callType,final String channelType) {

        // The id comes from the caller's address, so two rings from the same address share one id,
        // and a later notify replaces the earlier notification.
        String callerKey = "call_" + recipient.getEmailAddress();
        final int notificationId = callerKey.hashCode();

        // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent, so each call's
        // room and type replace the previous ones. FLAG_IMMUTABLE is required for apps that target
        // Android 12.
        int piflags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        // Create the Intents
        Intent intentAnswer = new Intent(context, IncomingInvitationActivity.class);
        intentAnswer.putExtra("action", "call_invitation_answer_accept");
        intentAnswer.putExtra("roomName", roomName);
        intentAnswer.putExtra("callType", callType);
        intentAnswer.putExtra("BUNDLE_RECIPIENT", recipient);
        intentAnswer.putExtra("channelType", channelType);

        // SINGLE_TOP with CLEAR_TOP reuses an IncomingInvitationActivity that is already open
        // instead of stacking another one.
        intentAnswer.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request codes 0, 1 and 2 keep the full-screen, accept and reject PendingIntents apart,
        // because PendingIntent matching ignores extras. On Android 12 and later, the full-screen
        // and accept intents target the same activity.
        final PendingIntent piFullScreen = PendingIntent.getActivity(context, 0, intentAnswer, piflags);

        Intent intentReject = new Intent(context, CallNotificationButtonReceiver.class);
        intentReject.putExtra("action", "call_invitation_answer_reject");
        intentReject.putExtra("roomName", roomName);
        intentReject.putExtra("callType", callType);
        intentReject.putExtra("BUNDLE_RECIPIENT", recipient);
        intentReject.putExtra("channelType", channelType);
        intentReject.putExtra("fromNotificationButtonReject",true);
        PendingIntent piReject = PendingIntent.getBroadcast(context, 2, intentReject, piflags);

        // From Android 12, a notification action may not start an activity through a broadcast
        // receiver, so accept opens the activity directly. Older versions send accept to
        // CallNotificationButtonReceiver, as reject does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            Intent intentReceive = new Intent(context, IncomingInvitationActivity.class);
            intentReceive.putExtra("action", "call_invitation_answer_accept");
            intentReceive.putExtra("roomName", roomName);
            intentReceive.putExtra("callType", callType);
            intentReceive.putExtra("BUNDLE_RECIPIENT", recipient);
            intentReceive.putExtra("channelType", channelType);
            intentReceive.putExtra("voipIdentifier", voipIdentifier);
            intentReceive.putExtra("fromNotificationButtonAccept",true);
            PendingIntent piReceive = PendingIntent.getActivity(context, 1, intentReceive, piflags);

            showIncomingCallNative(context, piReceive, piReject, piFullScreen, notificationId);
        } else {
            Intent intentReceive = new Intent(context, CallNotificationButtonReceiver.class);
            intentReceive.putExtra("action", "call_invitation_answer_accept");
            intentReceive.putExtra("roomName", roomName);
            intentReceive.putExtra("callType", callType);
            intentReceive.putExtra("BUNDLE_RECIPIENT", recipient);
            intentReceive.putExtra("channelType", channelType);
            intentReceive.putExtra("voipIdentifier", voipIdentifier);
            PendingIntent piReceive = PendingIntent.getBroadcast(context, 1, intentReceive, piflags);

            showIncomingCallCompat(context, piReceive, piReject, piFullScreen, notificationId);
        }
    }

    public void showIncomingCallCompat(final Context context, PendingIntent piReceive, PendingIntent piReject, final PendingIntent piFullScreen, final int notificationId) {
        // Custom layout for versions below Android 12. The same pending intents are bound to its
        // buttons and also added as standard actions.
        RemoteViews compatView = new RemoteViews(context.getPackageName(), R.layout.call_notification);

        // Bind intents to layout buttons
        compatView.setOnClickPendingIntent(R.id.answer_btn, piReceive);
        compatView.setOnClickPendingIntent(R.id.decline_btn, piReject);

        compatView.setTextViewText(R.id.button_call_incoming_accept, "Kabul Et");
        compatView.setTextViewText(R.id.button_call_incoming_reject, "Reddet");
        compatView.setTextViewText(R.id.textView_call_incoming_recipient, recipient.getContactName());
        compatView.setImageViewResource(R.id.imageView_call_incoming, R.drawable.default_avatar);

        // callType must be non-null here. Any value other than audio gets the video text.
        if (callType.equals("audio"))
            compatView.setTextViewText(R.id.textview_call_incoming, "Gelen Sesli Arama...");
        else
            compatView.setTextViewText(R.id.textview_call_incoming, "Gelen Görüntülü Arama...");

        // The full-screen intent with high priority lets the system show the activity over the
        // lock screen. The ongoing call category keeps the notification from being swiped away.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppContext.incomingCallChannelId)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setContentTitle(recipient.getContactName())
                .setContentText("Gelen Arama...")
                .addAction(R.drawable.ic_call_start, "Kabul et", piReceive)
                .addAction(R.drawable.ic_call_end, "Reddet", piReject)
                .setContentIntent(piFullScreen)
                .setOngoing(true)
                .setAutoCancel(false)
                .setFullScreenIntent(piFullScreen, true)
                .setCustomContentView(compatView)
                .setCategory(Notification.CATEGORY_CALL);

        final Notification notificationFinal = builder.build();
        // FLAG_INSISTENT repeats the sound until the notification is cancelled. It is set on this
        // first notification only, because the image callbacks post fresh builds from the builder.
        notificationFinal.flags = Notification.FLAG_INSISTENT;
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The avatar loads asynchronously. When it arrives, or fails with an error drawable, the
        // notification is rebuilt with it and posted again under the same id, unless cleanupCall
        // has already run.
        GlideUtils.loadBitmapInto(context, new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                compatView.setImageViewBitmap(R.id.imageView_call_incoming, resource);
                builder.setLargeIcon(resource);
                if (!callEnded) {
                    manager.notify(notificationId, builder.build());
                }
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                if (errorDrawable != null) {
                    Bitmap bitmap = ImageUtils.drawableToBitmap(errorDrawable);
                    builder.setLargeIcon(bitmap);
                }
                if (!callEnded) {
                    manager.notify(notificationId, builder.build());
                }
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {}
        }, recipient.getPictureUrl(), false);

        // Posts the first notification, without the avatar, right away, since a service started in
        // the foreground must call startForeground soon after it starts.
        startForeground(notificationId, notificationFinal);
    }

    public void showIncomingCallNative(Context context,PendingIntent piReceive,PendingIntent piReject,final PendingIntent piFullScreen,final int notificationId){

        // Platform builder with a channel id, used on Android 12 and later. As in the compat path,
        // the content text follows callType, which must be non-null.
        Notification.Action actionReceive = new Notification.Action(R.drawable.ic_call_start, "Kabul et", piReceive);
        Notification.Action actionReject = new Notification.Action(R.drawable.ic_call_end, "Reddet", piReject);

        final Notification.Builder builder = new Notification.Builder(context, AppContext.incomingCallChannelId)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setContentTitle(recipient.getContactName())
                .setContentIntent(piFullScreen)
                .addAction(actionReceive)
                .addAction(actionReject)
                .setOngoing(true)
                .setAutoCancel(false)
                .setFullScreenIntent(piFullScreen, true)
                .setCategory(Notification.CATEGORY_CALL);
        if (callType.equals("audio")) {
            builder.setContentText("Örnek - Gelen Sesli Arama...");
        } else {
            builder.setContentText("Örnek - Gelen Görüntülü Arama...");
        }

        final Notification not = builder.build();
        // As in the compat path, the insistent flag applies only to this first posting.
        not.flags = Notification.FLAG_INSISTENT;
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        GlideUtils.loadBitmapInto(context, new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                builder.setLargeIcon(resource);
                if (!callEnded) {
                    manager.notify(notificationId, builder.build());
                }
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                if (errorDrawable != null) {
                    Bitmap bitmap = ImageUtils.drawableToBitmap(errorDrawable);
                    builder.setLargeIcon(bitmap);
                }
                if (!callEnded) {
                    manager.notify(notificationId, builder.build());
                }
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {}
        }, recipient.getPictureUrl(), false);

        // On Android 12 and later, startForeground can throw when the app may not start a
        // foreground service. The exception is logged, and the service keeps running without
        // foreground status.
        try {
            startForeground(notificationId, not);
        } catch (RuntimeException e) {
            Log.e("!!!!", "incomingNotificationOverApi31" + e.getMessage());
        }
    }

}
