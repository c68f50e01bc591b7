/*
 * Incoming-call screen that lets the user accept, reject or reply with a canned text, and then
 * hosts the accepted call in an embedded Jitsi conference view. onCreate does three things up
 * front: it records the call, registers this activity as the call-event listener on the contact
 * handler, and arms a 40-second missed-call timeout. Swipes, buttons and notification flags only
 * dispatch events through the contact handler, while the ChatNotifier callbacks implemented here
 * do the state changes. Acceptance checks permissions, sends an accept message and joins the
 * conference; from then on this class handles audio routing, picture-in-picture, mid-call video
 * requests and the elapsed-time display. onDestroy undoes the registrations, audio setup and
 * timers.
 */
package com.melvarex.dev.ui.call;

import app.chat.ChatManager;
import app.chat.ActivityCompatHelper;
import app.chat.AudioDeviceListener;
import app.chat.AudioRouter;
import app.chat.CallController;
import app.chat.CallNotifier;
import app.chat.CallRecord;
import app.chat.CallSoundPlayer;
import app.chat.CallStatusListener;
import app.chat.ChatNotifier;
import app.chat.Clock;
import app.chat.CallsHandler;
import app.chat.GlideUtils;
import app.chat.MeetingUtils;
import app.chat.Message;
import app.chat.MessageListener;
import app.chat.ChatException;
import app.chat.PermissionAction;
import app.chat.PermissionUtils;
import app.chat.SimpleCallback;
import app.chat.StringCallback2;
import app.chat.StringUtils;
import app.chat.User;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.util.Rational;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.snackbar.Snackbar;
import androidx.core.content.ContextCompat;

import com.facebook.react.modules.core.PermissionListener;
import com.melvarex.dev.R;
import com.melvarex.dev.ui.customviews.call_buttons.CallButtonAccept;
import com.melvarex.dev.ui.customviews.call_buttons.CallButtonReject;
import com.melvarex.dev.ui.customviews.call_buttons.CallButtonReply;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.jitsi.meet.sdk.JitsiMeetActivity;
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;
import org.jitsi.meet.sdk.JitsiMeetView;

public class IncomingInvitationActivity extends JitsiMeetActivity implements ChatNotifier, AudioDeviceListener {
    /**
     * Same value as the first request code onActivityResult handles. There, if the audio
     * permissions (or audio and camera permissions) are held, the call is accepted; if not,
     * dispatchCallStarted is sent.
     */
    int audioPermissionRequestCode = 1000;
    private String localUserId, roomName, callType, voipIdentifier;
    private JitsiMeetView jitsiView;
    private LottieAnimationView animationView;
    private CallButtonReply replyButton;
    private CallButtonReject rejectButton;
    private CallButtonAccept acceptButton;
    private User recipient, localUser;
    private ImageView recipientAvatar, micButton, hangupButton, speakerButton, pipButton, bluetoothButton, videoRequestButton;
    private TextView recipientName, callStateText, secureText;
    private CallsHandler callRegistry;
    private Handler uiHandler;
    private Runnable timeoutRunnable;
    private ConstraintLayout outgoingCallView;
    private CallController callManager;
    /**
     * micMuted mirrors the mic button toggle. The two notification flags come from intent extras
     * and make onCreate dispatch the accept or reject events once all setup is done.
     */
    private boolean micMuted = false, fromNotificationAccept, fromNotificationReject;
    private AudioRouter audioRouter;
    /**
     * Counter bumped once per callTimer tick on the UI thread. It only ever holds whole numbers,
     * so the rounding in startCallTimer is exact.
     */
    private Double elapsedSeconds = 0d;
    private Timer callTimer;
    /**
     * bluetoothAvailable says a device is present, and AudioRouter.isBluetoothOn holds the user
     * toggle; the call paths route to Bluetooth only when both are true. headphonesConnected is
     * set only by onHeadphonesChanged.
     */
    private boolean bluetoothAvailable = false, headphonesConnected = false;
    private PowerManager powerManager;
    /**
     * Created in onCreate only for audio calls and otherwise stays null. onResume acquires it; it
     * is released on entering picture-in-picture, on switching to video, and in onDestroy.
     */
    private PowerManager.WakeLock wakeLock;
    private Handler delayHandler;
    private Runnable delayedRunnable;
    private BroadcastReceiver pipHangupReceiver;
    private String channelType;
    /**
     * Static, so these values are shared by every instance and outlive this activity.
     * isCallAccepted exposes callAccepted to other code. onCreate resets the first two for each
     * new call, and stoppedInBackground follows onStop and onResume.
     */
    private static boolean callAccepted, videoRequestPending, stoppedInBackground;
    /**
     * Fallback wake-lock flag, kept only if the reflective lookup in onCreate fails; on success it
     * is replaced by the platform constant's value.
     */
    private int proximityWakeLockFlag = 32;

    @Override
    public void onCreate(Bundle savedState) {

        Log.d("!!!", "IncomingInvitationActivity onCreate");
        setContentView(R.layout.activity_incoming_invitation);

        // All extras are read before the conference options are built. recipient and callType are
        // dereferenced without null checks, so the caller must supply BUNDLE_RECIPIENT and
        // callType.
        recipient = (User) getIntent().getSerializableExtra("BUNDLE_RECIPIENT");
        roomName = getIntent().getStringExtra("roomName");
        callType = getIntent().getStringExtra("callType");
        channelType = getIntent().getStringExtra("channelType");
        voipIdentifier = getIntent().getStringExtra("voipIdentifier");
        localUser = ChatManager.getInstance().getLoggedUser();
        localUserId = localUser.getEmail();

        fromNotificationAccept = getIntent().getBooleanExtra("fromNotificationButtonAccept", false);
        fromNotificationReject = getIntent().getBooleanExtra("fromNotificationButtonReject", false);

        String userName = recipient.getContactName();
        String userEmail = recipient.getEmailAddress();
        String avatarURL = recipient.getPictureUrlForSize("512");

        // joinConference later joins with these same options through
        // getJitsiMeetConferenceOptions. Nothing in this class sets them again, so room and call
        // type are fixed from here on.
        JitsiMeetConferenceOptions options = MeetingUtils.buildConferenceOptions(roomName, callType, userName, userEmail, avatarURL);
        jitsiView = findViewById(R.id.jitsiView);
        outgoingCallView = findViewById(R.id.outgoing_call_view);
        // The view and options are handed to the base activity before super.onCreate, so its setup
        // runs with them already in place.
        setJitsiView(jitsiView);
        setJitsiMeetConferenceOptions(options);
        super.onCreate(savedState);

        // This activity is also the AudioDeviceListener, and its onBluetoothChanged and
        // onHeadphonesChanged drive routing when devices change.
        audioRouter = new AudioRouter(this, this);

        if (callType.equals("audio")) {

            // Reads the constant by reflection. Any failure, including a missing field, is
            // swallowed and leaves the fallback in proximityWakeLockFlag.
            try {
                Field field = PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
                proximityWakeLockFlag = field.getInt(null);
            } catch (Throwable ignored) {
            }

            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(proximityWakeLockFlag, getLocalClassName());
        }

        // One Timer for the whole life of the activity: startCallTimer schedules on it and
        // onDestroy cancels it.
        callTimer = new Timer();

        // Reset here because the static values would otherwise carry over from a previous call.
        callAccepted = false;
        videoRequestPending = false;

        bindViews();

        callRegistry = ChatManager.getInstance().getContactHandler();
        // From here on this activity receives the ChatNotifier callbacks; onDestroy removes the
        // registration.
        callRegistry.upsertOnCallEventsListener(this);

        // Armed before the user can act. acceptIncomingCall and onDestroy cancel it; otherwise
        // dispatchCallMissed fires after 40 seconds.
        startTimeout();

        Long unixTime = Clock.currentTimeMillis();

        // The call is logged at once with the recipient email as id, the current time as start and
        // zero as end; the status and caller-side numbers are stored as given. Later code calls
        // findById with the room name to read or change the call type.
        CallRecord call = new CallRecord();
        call.setCallId(recipient.getEmail());
        call.setRoomName(roomName);
        call.setStartTime(unixTime);
        call.setEndTime(0L);
        call.setTransferData(0L);
        call.setCallerSide(0);
        call.setNewFlag(false);
        call.setCallType(callType);
        call.setCallStatus(4);
        call.setNote(voipIdentifier);

        callRegistry.saveCallToDatabase(call);
        callRegistry.upsertCall(call);

        populateRecipientInfo();

        // The swipes only dispatch through the contact handler and change nothing on this screen
        // directly.
        rejectButton.setCallButtonSwipeListener(new SimpleCallback() {
            @Override
            public void onComplete() {
                ChatManager.getInstance().getContactHandler().dispatchCallStarted(roomName, callType, recipient.getEmail());
            }
        });

        acceptButton.setCallButtonSwipeListener(new SimpleCallback() {
            @Override
            public void onComplete() {
                ChatManager.getInstance().getContactHandler().dispatchCallChanged(roomName, callType);
            }
        });

        // Exactly the first four entries are used, so the array resource must hold at least four
        // strings or the indexing throws.
        String[] stringArray = getResources().getStringArray(R.array.call_reply_messages);
        String m1 = stringArray[0];
        String m2 = stringArray[1];
        String m3 = stringArray[2];
        String m4 = stringArray[3];

        replyButton.setCallReplyMessages(new String[]{m1, m2, m3, m4});

        // A picked reply stops the call sound for this recipient and sends the text on the same
        // channel type. It then dispatches the same event as the reject swipe and closes the
        // screen without waiting for the send result, so the listener's toasts can appear after
        // finish.
        replyButton.setCallReplyMessageClickListener(new StringCallback2() {
            @Override
            public void onResult(String result) {

                CallSoundPlayer.getInstance(getApplicationContext()).stopCall(recipient.getEmailAddress());

                HashMap resource = new HashMap<>();
                ChatManager.getInstance().sendMessage(recipient, result, channelType, resource, "text", new MessageListener() {
                    @Override
                    public void onMessageError(Message message, ChatException status) {

                        if (status == null) {
                            IncomingCallService.notifyMessageSent(message);
                        } else {
                            Toast.makeText(IncomingInvitationActivity.this, "Failed to send message", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onMessageDelivered(Message message, ChatException status) {

                        if (status == null) {
                            IncomingCallService.notifyMessageDelivered(message);
                        } else {
                            Toast.makeText(IncomingInvitationActivity.this, "Failed to send message", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onMessageRead(Message message, ChatException status) {

                        if (status != null) {
                            Toast.makeText(IncomingInvitationActivity.this, "Failed to send message", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                ChatManager.getInstance().getContactHandler().dispatchCallStarted(roomName, callType, recipient.getEmail());
                finish();
            }
        });

        // Stays set for as long as this screen lives; onDestroy clears it along with the user id
        // and name.
        ChatManager.getInstance().getContactHandler().setUserEmail(recipient.getEmail());

        // The listener ignores values from 0 to 2. Above 2, it reports the recipient through
        // sendSuspectCall, mutes mic and video, plays the busy sound and sends the same
        // dispatchCallAnswered the hangup button uses, with the local email.
        callManager = new CallController(recipient, channelType, roomName, callType, new CallStatusListener() {
            @Override
            public void onCallStateChanged(int seconds) {
                if (seconds > 2) {
                    ChatManager.getInstance().sendSuspectCall(recipient.getEmailAddress());
                    callManager.setMicMuted(true);
                    callManager.setVideoMuted(true);
                    CallSoundPlayer.getInstance(getApplicationContext()).playBusySound(callType);
                    ChatManager.getInstance().getContactHandler().dispatchCallAnswered(roomName, callType, localUser.getEmail());
                }
            }
        });

        callManager.start();

        // These run after every listener and the controller exist, so a notification action takes
        // the same path as a swipe. The reject path passes voipIdentifier where the swipe passes
        // the recipient email.
        if (fromNotificationAccept) {
            ChatManager.getInstance().getContactHandler().dispatchCallChanged(roomName, callType);
        }

        if (fromNotificationReject) {
            ChatManager.getInstance().getContactHandler().dispatchCallStarted(roomName, callType, voipIdentifier);
        }

        // Hangup is sent as dispatchCallAnswered with the local user id. The picture-in-picture
        // action and the stopped-in-background path send the same call.
        hangupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatManager.getInstance().getContactHandler().dispatchCallAnswered(roomName, callType, localUserId);
            }
        });

        // The speaker flag flips for any call type, but only audio calls update the button, and
        // routing changes only after acceptance. Turning speaker off falls back to Bluetooth
        // (present and on), then headphones, then earpiece. Example: headphones in, no Bluetooth,
        // call accepted, speaker tapped off: audio goes to HEADPHONES.
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                audioRouter.setSpeakerOn(!audioRouter.isSpeakerOn());

                if (callType.equals("audio")) {
                    if (audioRouter.isSpeakerOn()) {
                        speakerButton.setBackground(getResources().getDrawable(R.drawable.circle_shape_white));

                        if (callAccepted) {
                            audioRouter.routeAudio("SPEAKER");
                        }

                    } else {
                        speakerButton.setBackground(getResources().getDrawable(R.drawable.circle_shape_gray));

                        if (callAccepted) {

                            if (bluetoothAvailable && audioRouter.isBluetoothOn()) {
                                audioRouter.routeAudio("BLUETOOTH");
                            } else if (headphonesConnected) {
                                audioRouter.routeAudio("HEADPHONES");
                            } else {
                                audioRouter.routeAudio("EARPIECE");
                            }
                        }
                    }
                }
            }
        });

        // Turning Bluetooth on routes audio to it and forces the speaker flag and button off, so
        // only one output shows as active. Turning it off falls back to headphones if present,
        // else to the earpiece for audio calls and the speaker for video calls. The button itself
        // is shown only by onBluetoothChanged.
        bluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                audioRouter.setBluetoothOn(!audioRouter.isBluetoothOn());

                if (audioRouter.isBluetoothOn()) {

                    audioRouter.routeAudio("BLUETOOTH");
                    bluetoothButton.setBackground(getResources().getDrawable(R.drawable.circle_shape_blue));
                    bluetoothButton.setImageResource(R.drawable.ic_bluetooth_24);
                    audioRouter.setSpeakerOn(false);
                    speakerButton.setBackground(getResources().getDrawable(R.drawable.circle_shape_gray));

                } else {

                    if (headphonesConnected) {
                        audioRouter.routeAudio("HEADPHONES");
                    } else {
                        if (callType.equals("audio")) {
                            audioRouter.routeAudio("EARPIECE");
                        } else {
                            audioRouter.routeAudio("SPEAKER");
                        }
                    }

                    bluetoothButton.setBackground(getResources().getDrawable(R.drawable.circle_shape_gray));
                    bluetoothButton.setImageResource(R.drawable.ic_bluetooth_disabled_24);
                }
            }
        });

        // Gives the mic icon its unmuted tint up front; the mute handler applies the tint again
        // when unmuting.
        micButton.setColorFilter(ContextCompat.getColor(this, R.color.black), android.graphics.PorterDuff.Mode.MULTIPLY);

        // The button only offers the snackbar; the request goes out from its action. Without
        // camera permission the action asks with code 303, and a grant in
        // onRequestPermissionsResult sends the same broadcast.
        videoRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Snackbar.make(view, getString(R.string.call_snackbar_video_request), Snackbar.LENGTH_LONG)
                        .setAction("Action", null)
                        .setAnimationMode(1)
                        .setAnchorView(findViewById(R.id.snackbar_layout))
                        .setBackgroundTint(getResources().getColor(R.color.colorAccent))
                        .setTextColor(getResources().getColor(R.color.white))
                        .setActionTextColor(getResources().getColor(R.color.white))
                        .setAction(getString(R.string.call_snackbar_action_accept), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (PermissionUtils.hasAllPermissions(IncomingInvitationActivity.this, PermissionUtils.cameraPermissions)) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.call_toast_send_video_request), Toast.LENGTH_LONG).show();
                                    callManager.sendBroadcast("", "BROADCAST_MESSAGE_CALL_VIDEO_REQUEST");
                                } else {
                                    ActivityCompatHelper.requestPermissions(IncomingInvitationActivity.this, PermissionUtils.cameraPermissions, 303);
                                }
                            }
                        }).show();
            }
        });

        // On SDK 23 and above this calls enterPictureInPicture, which actually enters the mode
        // only on Android O and above and only once the call is accepted.
        pipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= 23) {
                    enterPictureInPicture();
                }
            }
        });
    }

    /**
     * Fills the ringing screen. A callType other than video or audio leaves the state text as the
     * layout set it.
     */
    private void populateRecipientInfo() {
        GlideUtils.loadImageWithTimeout(getApplicationContext(), recipientAvatar, recipient.getPictureUrlForSize("512"), false);
        recipientName.setText(recipient.getDisplayName());

        if (callType.equals("video")) {
            callStateText.setText(getString(R.string.call_incoming_video));
        } else if (callType.equals("audio")) {
            callStateText.setText(getString(R.string.call_incoming_audio));
        }
    }

    /**
     * Hides the answer controls and shows a connecting animation. Video calls switch straight to
     * the conference view with speaker-first routing. Audio calls keep the custom view, show the
     * in-call buttons, route to Bluetooth, headphones or earpiece, and start the elapsed timer
     * five seconds later. The mic click handler is attached only here, in the audio branch.
     */
    private void joinConference(String callType) {

        getJitsiView().join(getJitsiMeetConferenceOptions());
        // acceptIncomingCall stores this id just before calling here, so it is cleared right after
        // join is requested.
        ChatManager.getInstance().getContactHandler().setUserId(null);

        acceptButton.setVisibility(View.GONE);
        rejectButton.setVisibility(View.GONE);
        replyButton.setVisibility(View.GONE);

        callStateText.setText(getString(R.string.call_connecting));
        animationView.setVisibility(View.VISIBLE);
        animationView.playAnimation();

        if (callType.equals("video")) {
            selectAudioRoute();
            animationView.cancelAnimation();
            animationView.setVisibility(View.GONE);
            outgoingCallView.setVisibility(View.GONE);
            jitsiView.setVisibility(View.VISIBLE);
        } else {

            micButton.setVisibility(View.VISIBLE);
            hangupButton.setVisibility(View.VISIBLE);
            speakerButton.setVisibility(View.VISIBLE);
            videoRequestButton.setVisibility(View.VISIBLE);
            pipButton.setVisibility(View.VISIBLE);

            if (bluetoothAvailable && audioRouter.isBluetoothOn()) {
                audioRouter.routeAudio("BLUETOOTH");
            } else if (headphonesConnected) {
                audioRouter.routeAudio("HEADPHONES");
            } else {
                audioRouter.routeAudio("EARPIECE");
            }

            // Kept in fields so cancelTimeouts can remove the pending start if the screen closes
            // within the five seconds.
            delayHandler = new Handler();
            delayedRunnable = new Runnable() {
                @Override
                public void run() {
                    startCallTimer();
                }
            };
            delayHandler.postDelayed(delayedRunnable, 5000);

            micButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The flag flips on every tap, but the icon and the controller change only
                    // once JitsiMeetView reports a local track.
                    micMuted = !micMuted;

                    if (micMuted) {
                        if (JitsiMeetView.isLocalTrackCreated) {

                            micButton.setImageResource(R.drawable.ic_mic_off);
                            micButton.setBackground(getResources().getDrawable(R.drawable.circle_shape_gray));

                            callManager.setMicMuted(true);
                        }
                    } else {
                        if (JitsiMeetView.isLocalTrackCreated) {

                            micButton.setImageResource(R.drawable.ic_mic_on);
                            micButton.setColorFilter(ContextCompat.getColor(IncomingInvitationActivity.this, R.color.black), android.graphics.PorterDuff.Mode.MULTIPLY);
                            micButton.setBackground(getResources().getDrawable(R.drawable.circle_shape_white));

                            callManager.setMicMuted(false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Sets window flags so the screen shows over the lock screen, turns the display on and keeps
     * it on. The in-call buttons start hidden; joinConference, onResume or onBluetoothChanged
     * reveal them. The animation is scaled four times on both axes.
     */
    private void bindViews() {

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        rejectButton = (CallButtonReject) findViewById(R.id.callButtonReject);
        acceptButton = (CallButtonAccept) findViewById(R.id.callButtonAccept);
        replyButton = (CallButtonReply) findViewById(R.id.callButtonReply);

        micButton = findViewById(R.id.chat_mic);
        hangupButton = findViewById(R.id.img_hangup);
        speakerButton = findViewById(R.id.chat_speaker);
        bluetoothButton = findViewById(R.id.chat_bluetooth);
        videoRequestButton = findViewById(R.id.img_video_call_request);
        pipButton = findViewById(R.id.chat_pip);

        micButton.setVisibility(View.GONE);
        speakerButton.setVisibility(View.GONE);
        hangupButton.setVisibility(View.GONE);
        pipButton.setVisibility(View.GONE);
        bluetoothButton.setVisibility(View.GONE);
        videoRequestButton.setVisibility(View.GONE);

        recipientAvatar = findViewById(R.id.chat_recipient_profile_picture);
        recipientName = findViewById(R.id.chat_recipient_name);
        callStateText = findViewById(R.id.chat_call_state);
        secureText = findViewById(R.id.chat_secure_text);

        animationView = findViewById(R.id.lottie_animation);
        animationView.setScaleX(4);
        animationView.setScaleY(4);
    }

    /**
     * Sets the audio mode and speaker state before the permission check, so they are in place
     * whether acceptance happens now or after a grant. Audio calls need audioPermissions (request
     * 300); other calls need audio and camera (request 301). The mode numbers go to AudioRouter as
     * given.
     */
    @Override
    public void onCallAccepted(String roomName, String callType) {

        if (callType.equals("audio")) {
            audioRouter.setAudioMode(1);
            audioRouter.setSpeakerOn(false);

            if (PermissionUtils.hasAllPermissions(IncomingInvitationActivity.this.getApplicationContext(), PermissionUtils.audioPermissions)) {
                acceptIncomingCall(roomName, callType);
            } else {
                ActivityCompatHelper.requestPermissions(IncomingInvitationActivity.this, PermissionUtils.audioPermissions, 300);
            }

        } else {
            audioRouter.setAudioMode(2);

            if (PermissionUtils.hasAllPermissions(IncomingInvitationActivity.this.getApplicationContext(), PermissionUtils.audioCameraPermissions)) {
                acceptIncomingCall(roomName, callType);
            } else {
                ActivityCompatHelper.requestPermissions(IncomingInvitationActivity.this, PermissionUtils.audioCameraPermissions, 301);
            }
        }
    }

    /**
     * Peer hang-up, end, hangup and missed events all just close the screen; cleanup happens in
     * onDestroy.
     */
    @Override
    public void onPeerHungUp(String roomName, String callType) {
        finish();
    }

    /**
     * Broadcasts the rejection through the controller before closing, since onDestroy releases the
     * controller.
     */
    @Override
    public void onCallRejected(String action, String roomName, String callType) {
        callManager.sendBroadcast("", "BROADCAST_MESSAGE_CALL_REJECTED");
        finish();
    }

    @Override
    public void onCallEnded(String roomName) {
        finish();
    }

    @Override
    public void onCallMessageDelivered(String roomName) {
    }

    @Override
    public void onCallHungUp(String tag, String roomName, String callType) {
        finish();
    }

    @Override
    public void onCallMissed(String tag, String roomName, String callType) {
        finish();
    }

    /**
     * Marks the call accepted first, so the speaker handler and enterPictureInPicture see it. Then
     * it stops the missed-call timeout and removes the notification whose id is the hash of
     * "call_" plus the recipient email. Finally it sends the accept answer as a call message. The
     * conference is joined from the listener's onMessageError callback, which first stores the
     * recipient email and voipIdentifier on the contact handler.
     */
    public void acceptIncomingCall(String roomName, final String callType) {

        callAccepted = true;
        cancelTimeouts();

        int notificationId = ("call_" + recipient.getEmail()).hashCode();
        CallNotifier.getInstance().removeNotification(getApplicationContext(), notificationId);

        HashMap resourceMap = new HashMap<>();
        String json = MeetingUtils.createCallInvitationJson(this.roomName, callType, "call_invitation_answer_accept", "");

        ChatManager.getInstance().sendMessage(recipient, json, channelType, resourceMap, "call", new MessageListener() {
            @Override
            public void onMessageError(Message message, ChatException status) {

                ChatManager.getInstance().getContactHandler().setUserId(recipient.getEmail());
                ChatManager.getInstance().getContactHandler().setUserName(voipIdentifier);

                joinConference(callType);
            }

            @Override
            public void onMessageDelivered(Message message, ChatException status) {
            }

            @Override
            public void onMessageRead(Message message, ChatException status) {
            }
        });
    }

    /**
     * The shown name falls back to the email when the contact name is empty.
     */
    @Override
    public void onCallSignal(String action, String roomId, String roomName) {

        String name;

        if (StringUtils.isNotEmpty(recipient.getContactName())) {
            name = recipient.getContactName();
        } else {
            name = recipient.getEmailAddress();
        }

        // Answered, rejected and two-person signals are ignored, and a hangup is forwarded as
        // dispatchCallUpdated. A video request sets the pending flag and vibrates. On Android N
        // and above it opens the dialog, or only shows a toast while in picture-in-picture, and
        // then the pending flag reopens the dialog when the window expands.
        if (action.equals("BROADCAST_MESSAGE_CALL_ANSWERED") ||
                action.equals("BROADCAST_MESSAGE_CALL_REJECTED") ||
                action.equals("BROADCAST_MESSAGE_TWO_PERSON_IN_ROOM")) {

        } else if (action.equals("BROADCAST_MESSAGE_CALL_HANGUP")) {
            ChatManager.getInstance().getContactHandler().dispatchCallUpdated(roomId, roomName);
        } else if (action.equals("BROADCAST_MESSAGE_CALL_VIDEO_REQUEST")) {

            videoRequestPending = true;
            CallSoundPlayer.getInstance(this).vibratePattern();

            if (Build.VERSION.SDK_INT >= 24) {
                if (!isInPictureInPictureMode()) {
                    showVideoRequestDialog();
                } else {
                    Toast.makeText(getApplicationContext(), name + " görüntülü aramaya geçmek istiyor", Toast.LENGTH_SHORT).show();
                }
            }

        } else if (action.equals("BROADCAST_MESSAGE_CALL_VIDEO_REQUEST_REJECT")) {

            CallSoundPlayer.getInstance(this).vibrateShort();
            Toast.makeText(getApplicationContext(), name + " " + getString(R.string.call_dialog_recipient_video_request_reject), Toast.LENGTH_LONG).show();

        } else if (action.equals("BROADCAST_MESSAGE_CALL_VIDEO_REQUEST_ACCEPT")) {

            // Switches this side to video: unmute the camera, prefer speaker routing, mark the
            // stored call as video so later Bluetooth changes route as for video, release the
            // proximity lock and show the conference view.
            callManager.setVideoMuted(false);

            selectAudioRoute();

            CallRecord call = ChatManager.getInstance().getContactHandler().findById(roomId);
            if (call != null) {
                call.setCallType("video");
                audioRouter.setAudioMode(2);
            }

            if (wakeLock.isHeld()) {
                wakeLock.release();
            }

            outgoingCallView.setVisibility(View.GONE);
            jitsiView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Releases the proximity lock for audio calls; onResume takes it again when the full screen
     * returns. The single action posts a pip_hangup broadcast limited to this package. The mode is
     * entered with a 9:16 ratio only on Android O and above and only after acceptance; otherwise
     * the lock release is the only effect.
     */
    public void enterPictureInPicture() {

        if (callType.equals("audio")) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

        ArrayList<RemoteAction> actions = new ArrayList<>();

        // A fixed request code means every entry reuses the same PendingIntent for this broadcast.
        int requestId = 49374;

        Intent hangupIntent = new Intent("pip_hangup").setPackage(getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestId, hangupIntent, PendingIntent.FLAG_IMMUTABLE);
        Icon icon = Icon.createWithResource(this, R.drawable.ic_phone_close_32);

        RemoteAction action = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            action = new RemoteAction(icon, "My Action Title", "My Action Description", pendingIntent);
        }
        actions.add(action);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (jitsiView != null && callAccepted) {
                enterPictureInPictureMode(new PictureInPictureParams.Builder().setAspectRatio(new Rational(9, 16)).setActions(actions).build());
            }
        }
    }

    /**
     * Entering hides the call controls and name and puts the recipient name in the secure-text
     * line; onResume restores both. Leaving drops the receiver, reopens a pending video request
     * dialog after 750 ms, and hangs up when onStop has already run while the window was small.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {

        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);

        if (Build.VERSION.SDK_INT >= 24) {

            if (isInPictureInPictureMode()) {
                recipientAvatar.setVisibility(View.INVISIBLE);
                micButton.setVisibility(View.INVISIBLE);
                hangupButton.setVisibility(View.INVISIBLE);

                if (callType.equals("audio")) {
                    speakerButton.setVisibility(View.INVISIBLE);
                    videoRequestButton.setVisibility(View.INVISIBLE);
                    if (bluetoothAvailable) {
                        bluetoothButton.setVisibility(View.INVISIBLE);
                    }
                }

                pipButton.setVisibility(View.INVISIBLE);
                recipientName.setVisibility(View.INVISIBLE);

                secureText.setText(recipient.getDisplayName());
                secureText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                // A new receiver is registered each time picture-in-picture is entered, and
                // unregistered when it is left or the screen is destroyed. Its hangup raises the
                // same answered event as the hangup button.
                pipHangupReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if ("pip_hangup".equals(intent.getAction())) {
                            ChatManager.getInstance().getContactHandler().dispatchCallAnswered(roomName, callType, localUserId);
                        }
                    }
                };

                ContextCompat.registerReceiver(this, pipHangupReceiver, new IntentFilter("pip_hangup"), ContextCompat.RECEIVER_NOT_EXPORTED);

            } else {

                if (pipHangupReceiver != null) {
                    unregisterReceiver(pipHangupReceiver);
                    pipHangupReceiver = null;
                }

                if (videoRequestPending) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            showVideoRequestDialog();
                        }
                    }, 750);
                }

                if (stoppedInBackground) {

                    ChatManager.getInstance().getContactHandler().dispatchCallAnswered(roomName, callType, localUserId);
                }
            }
        }
    }

    /**
     * Reads the static flag, so it reports the latest call's state even after that screen is gone.
     * acceptIncomingCall sets it and onCreate clears it.
     */
    public static boolean isCallAccepted() {
        return callAccepted;
    }

    /**
     * For code 1000 the call is accepted if the needed permissions are now held; otherwise the
     * same dispatchCallStarted as the reject swipe is sent. 1001 is the code passed to
     * showPermissionDialogWithCallback below; it sends the video request once camera permission is
     * present.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1000) {

            if (callType.equals("audio")) {

                if (PermissionUtils.hasAllPermissions(IncomingInvitationActivity.this, PermissionUtils.audioPermissions)) {
                    acceptIncomingCall(roomName, callType);
                } else {
                    ChatManager.getInstance().getContactHandler().dispatchCallStarted(roomName, callType, recipient.getEmail());
                }
            } else {

                if (PermissionUtils.hasAllPermissions(IncomingInvitationActivity.this, PermissionUtils.audioCameraPermissions)) {
                    acceptIncomingCall(roomName, callType);
                } else {
                    ChatManager.getInstance().getContactHandler().dispatchCallStarted(roomName, callType, recipient.getEmail());
                }
            }
        } else if (requestCode == 1001) {

            if (PermissionUtils.hasAllPermissions(IncomingInvitationActivity.this, PermissionUtils.cameraPermissions)) {
                Toast.makeText(getApplicationContext(), getString(R.string.call_toast_send_video_request), Toast.LENGTH_LONG).show();
                callManager.sendBroadcast("", "BROADCAST_MESSAGE_CALL_VIDEO_REQUEST");
            }
        }
    }

    /**
     * On a grant, code 300 accepts an audio call directly, 301 dispatches dispatchCallChanged (the
     * accept swipe's event) instead, and 303 sends the video request. On a denial, a dialog
     * appears only if some permission is still missing. For 300 and 301 the dialog carries the
     * room and recipient; for 303 it uses request code 1001.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 300) {

            if (PermissionUtils.allGranted(grantResults)) {
                // permission granted
                acceptIncomingCall(roomName, callType);
            } else {
                // permission denied
                if (PermissionUtils.anyPermissionMissing(IncomingInvitationActivity.this, permissions)) {
                    PermissionUtils.showPermissionDialogWithAction(IncomingInvitationActivity.this, getResources().getString(R.string.permission_call_audio), R.drawable.ic_mic_on, false, roomName, callType, recipient.getEmail());
                }
            }
        } else if (requestCode == 301) {

            if (PermissionUtils.allGranted(grantResults)) {
                // permission granted
                ChatManager.getInstance().getContactHandler().dispatchCallChanged(roomName, callType);
            } else {
                // permission denied
                if (PermissionUtils.anyPermissionMissing(IncomingInvitationActivity.this, permissions)) {
                    PermissionUtils.showPermissionDialogWithAction(IncomingInvitationActivity.this, getString(R.string.permission_call_video), R.drawable.ic_mic_on, true, roomName, callType, recipient.getEmail());
                }
            }

        } else if (requestCode == 303) {

            if (PermissionUtils.allGranted(grantResults)) {

                Toast.makeText(getApplicationContext(), getString(R.string.call_toast_send_video_request), Toast.LENGTH_LONG).show();
                callManager.sendBroadcast("", "BROADCAST_MESSAGE_CALL_VIDEO_REQUEST");

            } else {

                if (PermissionUtils.anyPermissionMissing(IncomingInvitationActivity.this, permissions)) {
                    // Both callbacks here do nothing; 1001 is the code that onActivityResult
                    // checks.
                    PermissionUtils.showPermissionDialogWithCallback(IncomingInvitationActivity.this, getString(R.string.permission_call_audio_to_video), R.drawable.ic_photo_camera_24dp, false, new PermissionAction() {
                        @Override
                        public void onDismissClicked() {
                        }

                        @Override
                        public void onSettingsClicked() {
                        }
                    }, 1001);
                }
            }
        }
    }

    /**
     * The dialog is not cancelable, so only its two buttons close it. Both buttons clear the
     * pending flag and stop the vibration. Accept broadcasts the acceptance and switches this side
     * to video; dismiss broadcasts a rejection.
     */
    private void showVideoRequestDialog() {

        String name;

        if (StringUtils.isNotEmpty(recipient.getContactName())) {
            name = recipient.getContactName();
        } else {
            name = recipient.getEmailAddress();
        }

        LayoutInflater layoutInflater = getLayoutInflater();
        View dialogLayout = layoutInflater.inflate(R.layout.call_custom_alert_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
        final AlertDialog dialog = builder.create();
        dialog.setView(dialogLayout);
        dialog.setCancelable(false);
        dialog.show();

        TextView alerbox = dialogLayout.findViewById(R.id.textViewAlertDialog);
        Button b1 = dialogLayout.findViewById(R.id.dialog_button_accept);
        Button b2 = dialogLayout.findViewById(R.id.dialog_button_dismiss);

        alerbox.setText(name + " " + getString(R.string.call_dialog_recipient_video_request));

        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                videoRequestPending = false;

                dialog.dismiss();
                CallSoundPlayer.getInstance(IncomingInvitationActivity.this).cancelVibration();

                callManager.sendBroadcast("", "BROADCAST_MESSAGE_CALL_VIDEO_REQUEST_ACCEPT");
                callManager.setVideoMuted(false);

                // Accepting switches this side to video, the same way as the
                // BROADCAST_MESSAGE_CALL_VIDEO_REQUEST_ACCEPT branch in onCallSignal.
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }

                selectAudioRoute();

                CallRecord call = ChatManager.getInstance().getContactHandler().findById(roomName);
                if (call != null) {
                    call.setCallType("video");
                    audioRouter.setAudioMode(2);
                }

                outgoingCallView.setVisibility(View.GONE);
                jitsiView.setVisibility(View.VISIBLE);
            }
        });

        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                videoRequestPending = false;

                dialog.dismiss();
                CallSoundPlayer.getInstance(IncomingInvitationActivity.this).cancelVibration();
                callManager.sendBroadcast("", "BROADCAST_MESSAGE_CALL_VIDEO_REQUEST_REJECT");
            }
        });
    }

    /**
     * The runnable dispatches a missed call with a null third argument. The no-argument Handler is
     * bound to the creating thread, the UI thread here.
     */
    private void startTimeout() {

        uiHandler = new Handler();

        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d("@@@", "40 sn oldu");
                ChatManager.getInstance().getContactHandler().dispatchCallMissed(roomName, callType, null);
            }
        };

        uiHandler.postDelayed(timeoutRunnable, 40000);
    }

    /**
     * delayHandler exists only after joinConference's audio branch, hence the null checks.
     * Removing a runnable that is not queued has no effect, so onDestroy's call after
     * acceptIncomingCall's changes nothing.
     */
    private void cancelTimeouts() {
        if (uiHandler != null) {
            uiHandler.removeCallbacks(timeoutRunnable);
        }

        if (delayHandler != null) {
            delayHandler.removeCallbacks(delayedRunnable);
        }
    }

    /**
     * Ticks every second starting at once. Each tick runs on the UI thread, adds a second and
     * shows H:MM:SS, with hours wrapping at 24. Example: 3725 s gives 1 hour, 2 minutes, 5
     * seconds, shown as 1:02:05; the first tick shows 0:00:01. Before scheduling, it stops the
     * animation and shrinks the text.
     */
    private void startCallTimer() {

        TimerTask videoCallTask = new TimerTask() {
            @Override
            public void run() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        elapsedSeconds++;
                        int seconds = (int) Math.round(elapsedSeconds);
                        int hours = seconds % 86400 / 3600;
                        int minutes = seconds % 3600 / 60;
                        int secs = seconds % 60;
                        callStateText.setText(String.format("%d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", secs));
                    }
                });
            }
        };

        animationView.cancelAnimation();
        animationView.setVisibility(View.GONE);
        callStateText.setTextSize(14);
        callTimer.scheduleAtFixedRate(videoCallTask, 0, 1000);
    }

    /**
     * Restores what picture-in-picture hid and clears stoppedInBackground. For audio calls it
     * takes the proximity lock and, once the call is accepted, shows the in-call buttons again,
     * the Bluetooth button only when a device is present.
     */
    @Override
    public void onResume() {

        super.onResume();

        stoppedInBackground = false;

        recipientAvatar.setVisibility(View.VISIBLE);
        recipientName.setVisibility(View.VISIBLE);

        secureText.setText(getString(R.string.call_secure_text));
        secureText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock, 0, 0, 0);

        if (callType.equals("audio")) {

            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }

            if (callAccepted) {
                micButton.setVisibility(View.VISIBLE);
                hangupButton.setVisibility(View.VISIBLE);
                speakerButton.setVisibility(View.VISIBLE);
                videoRequestButton.setVisibility(View.VISIBLE);
                pipButton.setVisibility(View.VISIBLE);

                if (bluetoothAvailable) {
                    bluetoothButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {

        super.onStop();

        // Read when picture-in-picture ends, to tell a stopped activity from one returning to full
        // screen.
        stoppedInBackground = true;
    }

    /**
     * Empty, so Back neither closes the screen nor ends the call.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Home triggers picture-in-picture; before acceptance this only releases an audio call's wake
     * lock.
     */
    @Override
    public void onUserLeaveHint() {

        if (Build.VERSION.SDK_INT >= 23) {
            enterPictureInPicture();
        }
    }

    /**
     * Undoes setup in this order: audio mode reset and router release, wake lock, pending
     * timeouts, timer, receiver, the contact handler's user fields and listener registration, the
     * controller, then all sounds. The receiver check covers destruction while still in
     * picture-in-picture.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        audioRouter.setAudioMode(0);
        audioRouter.release();

        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

        cancelTimeouts();
        callTimer.cancel();
        if (pipHangupReceiver != null) {
            unregisterReceiver(pipHangupReceiver);
        }
        ChatManager.getInstance().getContactHandler().setUserId(null);
        ChatManager.getInstance().getContactHandler().setUserName(null);
        ChatManager.getInstance().getContactHandler().setUserEmail(null);
        callRegistry.removeOnCallEventsListener(this);

        if (callManager != null) {
            callManager.release();
        }

        CallSoundPlayer.getInstance(this).stopAll();
    }

    /**
     * Empty, so permission requests through this listener-based form do nothing; this screen asks
     * through ActivityCompatHelper instead.
     */
    @Override
    public void requestPermissions(String[] permissions, int requestCode, PermissionListener callback) {

    }

    /**
     * Used for video: Bluetooth when present and on, then headphones, then speaker. The audio-call
     * paths use the same order but end at the earpiece.
     */
    public void selectAudioRoute() {

        if (bluetoothAvailable && audioRouter.isBluetoothOn()) {
            audioRouter.routeAudio("BLUETOOTH");
        } else if (headphonesConnected) {
            audioRouter.routeAudio("HEADPHONES");
        } else {
            audioRouter.routeAudio("SPEAKER");
        }
    }

    /**
     * A new device turns Bluetooth on, shows the button (unless in picture-in-picture on N and
     * above), turns the speaker off and routes to Bluetooth. Losing it hides the button and routes
     * by the stored call type: headphones if present, else speaker for video and earpiece
     * otherwise. If no stored call is found, routing is left unchanged.
     */
    @Override
    public void onBluetoothChanged(boolean available) {

        if (available) {

            bluetoothAvailable = true;
            audioRouter.setBluetoothOn(true);
            bluetoothButton.setBackground(getResources().getDrawable(R.drawable.circle_shape_blue));
            bluetoothButton.setImageResource(R.drawable.ic_bluetooth_24);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (!isInPictureInPictureMode()) {
                    bluetoothButton.setVisibility(View.VISIBLE);
                }
            } else {
                bluetoothButton.setVisibility(View.VISIBLE);
            }

            speakerButton.setBackground(getResources().getDrawable(R.drawable.circle_shape_gray));
            audioRouter.setSpeakerOn(false);

            audioRouter.routeAudio("BLUETOOTH");

        } else {
            bluetoothAvailable = false;
            audioRouter.setBluetoothOn(false);
            bluetoothButton.setVisibility(View.GONE);

            CallRecord call = null;
            call = ChatManager.getInstance().getContactHandler().findById(roomName);

            if (call != null) {
                if (call.getCallType().equals("video")) {

                    if (headphonesConnected) {
                        audioRouter.routeAudio("HEADPHONES");
                    } else {
                        audioRouter.routeAudio("SPEAKER");
                    }

                } else {
                    if (headphonesConnected) {
                        audioRouter.routeAudio("HEADPHONES");
                    } else {
                        audioRouter.routeAudio("EARPIECE");
                    }
                }
            }
        }
    }

    /**
     * Plugging in routes to headphones even when Bluetooth is on. Unplugging falls back to
     * Bluetooth if the toggle is on, else to the earpiece for audio calls and the speaker for
     * video. Unlike onBluetoothChanged, this uses the intent's callType rather than the stored
     * record.
     */
    @Override
    public void onHeadphonesChanged(boolean available) {
        if (available) {
            headphonesConnected = true;
            audioRouter.routeAudio("HEADPHONES");

        } else {
            headphonesConnected = false;

            if (audioRouter.isBluetoothOn()) {
                audioRouter.routeAudio("BLUETOOTH");
            } else {

                if (callType.equals("audio")) {
                    audioRouter.routeAudio("EARPIECE");
                } else {
                    audioRouter.routeAudio("SPEAKER");
                }
            }
        }
    }

    @Override
    public void notifyRemoval(String tag, String roomName, String callType) {
    }
}
