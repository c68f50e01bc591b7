package app.chat;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The call log and the events of the current call. Calls are read from the calls table on
 * connect and kept in memory; new (unanswered) calls are counted for the calls tab badge. The
 * call screens and the incoming call service register as ChatNotifier and get accept, reject,
 * hang-up and missed events from here.
 */
public class CallsHandler {

    private final String appId;
    private final User loggedUser;
    private final Context context;
    private final Connection connection;
    private final List<CallRecord> calls = new CopyOnWriteArrayList<>();
    private final List<ChatListener> callsListeners = new ArrayList<>();
    private final List<ChatNotifier> callEventsListeners = new CopyOnWriteArrayList<>();
    private IndexedResultListener unreadListener;
    private SettingsCallback callsCallback;
    private int newCallsCount;

    private String userId;
    private String userEmail;
    private String userName;

    /**
     * A new call raises the unread count; an error report clears it and hides the badge.
     */
    private final CallCallback valueListener = new CallCallback() {
        @Override
        public void onSuccess(CallRecord callRecord) {
            newCallsCount++;
            if (unreadListener != null) {
                unreadListener.onIndexedResult(newCallsCount, null);
            }
        }

        @Override
        public void onError(Exception ex) {
            newCallsCount = 0;
            if (unreadListener != null) {
                unreadListener.onIndexedResult(-1, ex == null ? null : new ChatException(ex));
            }
        }
    };

    public CallsHandler(String appId, User loggedUser, Context context) {
        this.appId = appId;
        this.loggedUser = loggedUser;
        this.context = context;
        this.connection = ConnectionFactory.getInstance(context).createManager(context, loggedUser);
        this.connection.setChatRoom(valueListener);
    }

    /** Reads the call log once; each call arrives through onContactChanged. */
    public synchronized void connect() {
        if (callsCallback == null) {
            callsCallback = connection.setConversation(new SettingsCallback() {
                @Override
                public void onContactChanged(CallRecord callRecord, String source) {
                    updateCall(callRecord);
                }
            });
            connection.loadSettings();
        }
    }

    /** Reads the call log again. */
    public void refreshHistory() {
        if (callsCallback == null) {
            connect();
        } else {
            calls.clear();
            newCallsCount = 0;
            connection.loadSettings();
        }
    }

    /** Marks every call as seen in the database. */
    public void closeOptions() {
        connection.countMessages();
    }

    public List<CallRecord> getCalls() {
        return calls;
    }

    public CallRecord findById(String roomName) {
        for (CallRecord callRecord : calls) {
            if (callRecord.getRoomName() != null && callRecord.getRoomName().equals(roomName)) {
                return callRecord;
            }
        }
        return null;
    }

    public CallRecord getCallRecord(String roomName) {
        return findById(roomName);
    }

    /** Puts the call into the log in memory and tells the call list. */
    public void updateCall(CallRecord callRecord) {
        CallRecord stored = findById(callRecord.getRoomName());
        if (stored != null) {
            calls.set(calls.indexOf(stored), callRecord);
        } else {
            calls.add(callRecord);
        }
        for (ChatListener listener : callsListeners) {
            listener.onCallUpdated(callRecord, null);
        }
    }

    public void upsertCall(CallRecord callRecord) {
        updateCall(callRecord);
    }

    /** Adds the call to the calls table; a call already logged (one that rang) is updated. */
    public Long saveCallToDatabase(CallRecord callRecord) {
        SQLiteDatabase db = ChatDatabase.getInstance(context).getWritableDatabase(loggedUser.getPassword());
        if (findById(callRecord.getRoomName()) != null) {
            return (long) ChatDatabase.getInstance(context).updateCall(db, callRecord);
        }
        return ChatDatabase.getInstance(context).addCall(db, callRecord);
    }

    /** Drops the calls of these rooms from the log in memory (the caller deletes them in the database). */
    public void removeCalls(List<String> roomNames) {
        for (String roomName : roomNames) {
            CallRecord stored = findById(roomName);
            if (stored != null) {
                calls.remove(stored);
                for (ChatListener listener : callsListeners) {
                    listener.onCallRemoved(stored, null);
                }
            }
        }
        for (ChatListener listener : callsListeners) {
            listener.onChatUpdated(null);
        }
    }

    public void refreshCallsListener(ChatListener listener) {
        if (!callsListeners.contains(listener)) {
            callsListeners.add(listener);
        }
    }

    public void removeCallsListener(ChatListener listener) {
        callsListeners.remove(listener);
    }

    public void refreshUnreadListener(IndexedResultListener listener) {
        this.unreadListener = listener;
    }

    public CallCallback getValueListener() {
        return valueListener;
    }

    public CallCallback getCallLogCallback() {
        return valueListener;
    }

    public void upsertOnCallEventsListener(ChatNotifier listener) {
        if (!callEventsListeners.contains(listener)) {
            callEventsListeners.add(listener);
        }
    }

    public void removeOnCallEventsListener(ChatNotifier listener) {
        callEventsListeners.remove(listener);
    }

    /** The call was accepted on this device. */
    public void acceptCall(String roomName, String callType) {
        for (ChatNotifier listener : callEventsListeners) {
            listener.onCallAccepted(roomName, callType);
        }
    }

    /** The call was rejected on this device. */
    public void rejectCall(String roomName, String callType, String recipientEmail) {
        for (ChatNotifier listener : callEventsListeners) {
            listener.onCallRejected(roomName, callType, recipientEmail);
        }
    }

    /** The call was hung up by the given user. */
    public void hangUpCall(String roomName, String callType, String userId) {
        for (ChatNotifier listener : callEventsListeners) {
            listener.onCallHungUp(roomName, callType, userId);
        }
    }

    /** Nobody answered the call in time. */
    public void dispatchCallMissed(String roomName, String callType, String tag) {
        for (ChatNotifier listener : callEventsListeners) {
            listener.onCallMissed(roomName, callType, tag);
        }
    }

    /** The server delivered this message; for a call invitation the callee's phone now rings. */
    public void dispatchMessageDelivered(String messageId) {
        for (ChatNotifier listener : callEventsListeners) {
            listener.onCallMessageDelivered(messageId);
        }
    }

    /** The other side ended the call: its end-of-call message names the call. */
    public void endCall(String callId) {
        for (ChatNotifier listener : callEventsListeners) {
            listener.onCallEnded(callId);
        }
    }

    /** The other side hung up. */
    public void dispatchCallUpdated(String roomId, String roomName) {
        for (ChatNotifier listener : callEventsListeners) {
            listener.onPeerHungUp(roomId, roomName);
        }
    }

    /** A call signal from the peer (such as a video request) arrived. */
    public void dispatchCallSignal(String signal, String roomName, String senderId) {
        for (ChatNotifier listener : callEventsListeners) {
            listener.onCallSignal(signal, roomName, senderId);
        }
    }

    public void dispatchCallChanged(String roomName, String callType) {
        acceptCall(roomName, callType);
    }

    public void dispatchCallStarted(String roomName, String callType, String recipientEmail) {
        rejectCall(roomName, callType, recipientEmail);
    }

    public void dispatchCallAnswered(String roomName, String callType, String userId) {
        hangUpCall(roomName, callType, userId);
    }

    /** Closing the permission dialog of an incoming call rejects the call. */
    public void onPermissionDialogDismissed(String roomName, String callType, String recipientEmail) {
        rejectCall(roomName, callType, recipientEmail);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
