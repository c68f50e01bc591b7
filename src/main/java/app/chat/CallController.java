package app.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.jitsi.meet.sdk.BroadcastEvent;
import org.jitsi.meet.sdk.BroadcastIntentHelper;

/**
 * Drives this device's side of a running conference call: mutes the microphone or camera, sends
 * signals (such as BROADCAST_MESSAGE_CALL_VIDEO_REQUEST) to the other participants, hands the
 * signals received from them to the call-event listeners of the contact handler, and tells its
 * listener how many people are in the room.
 */
public class CallController {

    private final User recipient;
    private final String channelType;
    private final String roomName;
    private final String callType;
    private final CallStatusListener listener;
    private final Context context;
    private int participants;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BroadcastEvent event = new BroadcastEvent(intent);
            switch (event.getType()) {
                case CONFERENCE_JOINED:
                    participants = 1;
                    listener.onCallStateChanged(participants);
                    break;
                case PARTICIPANT_JOINED:
                    participants++;
                    listener.onCallStateChanged(participants);
                    break;
                case PARTICIPANT_LEFT:
                    participants--;
                    listener.onCallStateChanged(participants);
                    break;
                case ENDPOINT_TEXT_MESSAGE_RECEIVED:
                    ChatManager.getInstance().getContactHandler().dispatchCallSignal(
                            (String) event.getData().get("message"), roomName, (String) event.getData().get("senderId"));
                    break;
                default:
                    break;
            }
        }
    };

    public CallController(User recipient, String channelType, String roomName, String callType, CallStatusListener listener) {
        this.recipient = recipient;
        this.channelType = channelType;
        this.roomName = roomName;
        this.callType = callType;
        this.listener = listener;
        this.context = ChatManager.getInstance().getContext();
    }

    /** Starts listening to the conference events. */
    public void start() {
        IntentFilter filter = new IntentFilter();
        for (BroadcastEvent.Type type : BroadcastEvent.Type.values()) {
            filter.addAction(type.getAction());
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public void setMicMuted(boolean muted) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(BroadcastIntentHelper.buildSetAudioMutedIntent(muted));
    }

    public void setVideoMuted(boolean muted) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(BroadcastIntentHelper.buildSetVideoMutedIntent(muted));
    }

    /** Sends a signal to one participant, or to all when to is empty. */
    public void sendBroadcast(String to, String message) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(BroadcastIntentHelper.buildSendEndpointTextMessageIntent(to, message));
    }

    public void release() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
}
