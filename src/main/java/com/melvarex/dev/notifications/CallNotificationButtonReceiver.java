/*
 * Handles taps on call notification buttons. It reads the call details from the intent extras and
 * builds a CallController for the recipient, whose status callback does nothing. Then, depending
 * on the action extra, it hangs up, accepts or rejects the call through ChatManager's contact
 * handler, or removes the notification and calls again through ChatActions.
 */
package com.melvarex.dev.notifications;

import app.chat.ChatActions;
import app.chat.CallController;
import app.chat.CallNotifier;
import app.chat.CallStatusListener;
import app.chat.ChatManager;
import app.chat.User;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallNotificationButtonReceiver extends BroadcastReceiver {

    private User recipient;
    private User currentUser;
    private CallController callController;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The action extra is required because it is compared with equals below; a value matching
        // none of the four actions does nothing more.
        String action = intent.getStringExtra("action");
        String roomName = intent.getStringExtra("roomName");
        String callType = intent.getStringExtra("callType");
        String callHangUp = intent.getStringExtra("callHangUpId");
        String channelType = intent.getStringExtra("channelType");
        String voipIdentifier = intent.getStringExtra("voipIdentifier");

        recipient = (User) intent.getSerializableExtra("BUNDLE_RECIPIENT");
        currentUser = ChatManager.getInstance().getLoggedUser();

        callController = new CallController(recipient, channelType, roomName, callType, new CallStatusListener() {
            @Override
            public void onCallStateChanged(int messageStatusId) {
            }
        });
        // Defaults to 0 when the uniqueID extra is missing; only the recall branch uses it.
        int notificationId = intent.getIntExtra("uniqueID",0);

        if (action.equals("call_hangup")) {

            ChatManager.getInstance().getContactHandler().hangUpCall(roomName, callType, callHangUp);

        } else if (action.equals("call_invitation_answer_accept")) {

            // Arama başlat
            ChatActions.getInstance().startCall(recipient, callType, roomName, channelType, voipIdentifier, true, false);
            // The local call is started before the contact handler is told that the call was
            // accepted.
            ChatManager.getInstance().getContactHandler().acceptCall(roomName, callType);

        } else if (action.equals("call_invitation_answer_reject")) {

            // Reject needs a non-null recipient, since its email is passed along.
            ChatManager.getInstance().getContactHandler().rejectCall(roomName, callType, recipient.getEmail());
        } else if (action.equals("call_recall")) {
            CallNotifier.getInstance().removeNotification(context, notificationId);
            // Redialing uses the shorter startCall overload, without the room name or the VoIP
            // identifier.
            ChatActions.getInstance().startCall(recipient, callType, channelType);
        }
    }
}
