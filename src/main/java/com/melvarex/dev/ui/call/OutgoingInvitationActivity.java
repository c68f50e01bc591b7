/*
 * Runs the caller's side of a one-to-one call. It joins a Jitsi conference for the room given in
 * the intent, sends the recipient a call invitation message after a delay, and shows a calling
 * screen that changes to ringing, connecting or a running timer as events arrive. Those events
 * come through the ChatNotifier callbacks this screen registers with the contact handler; they
 * update the call's CallRecord through closeCallRecord and usually finish the screen. Audio output
 * follows the audioRouter together with the bluetoothConnected and headphonesConnected flags,
 * which the AudioDeviceListener callbacks and the speaker and bluetooth buttons update. Audio
 * calls hold a proximity wake lock, and video calls show a CameraX preview until the call is
 * accepted. An audio call can switch to video through request, accept and reject strings sent with
 * callSignaler, gated by camera permission checks.
 */
package com.melvarex.dev.ui.call;

import app.chat.User;
import app.chat.ChatManager;
import app.chat.AudioDeviceListener;
import app.chat.AudioRouter;
import app.chat.CallController;
import app.chat.CallNotifier;
import app.chat.CallRecord;
import app.chat.CallSoundPlayer;
import app.chat.CallStatusListener;
import app.chat.ChatDatabase;
import app.chat.ChatNotifier;
import app.chat.Clock;
import app.chat.CallsHandler;
import app.chat.Crypto;
import app.chat.GlideUtils;
import app.chat.MeetingUtils;
import app.chat.Message;
import app.chat.MessageListener;
import app.chat.ChatException;
import app.chat.PermissionAction;
import app.chat.PermissionUtils;
import app.chat.StringUtils;


import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.util.Rational;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.snackbar.Snackbar;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.react.modules.core.PermissionListener;
import com.google.common.util.concurrent.ListenableFuture;
import com.melvarex.dev.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jitsi.meet.sdk.JitsiMeetActivity;
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;
import org.jitsi.meet.sdk.JitsiMeetView;

public class OutgoingInvitationActivity extends JitsiMeetActivity implements ChatNotifier, AudioDeviceListener {

	/**
	 * Static, so it is shared by every instance of this screen and read through isCallConnected().
	 * onCreate resets it to false, and onCallAccepted sets it to true.
	 */
	private static boolean callConnected;
	/**
	 * Public and static. onCreate sets it to true when the call type is anything other than
	 * "audio".
	 */
	public static boolean videoCallActive;

	/**
	 * The outgoingCallView layout and jitsiView take turns on screen: the calling layout is hidden
	 * and the conference view shown once the call becomes video.
	 */
	private ConstraintLayout outgoingCallView, ongoingCallLayer, cancelCallLayer;
	private ImageView recipientPhoto, hangupButton, micButton, speakerButton, cameraButton, bluetoothButton, videoRequestButton, pipButton, cancelButton, retryButton;
	private TextView recipientName, callStateText, secureText;

	/**
	 * Camera returned by bindToLifecycle in bindCamera.
	 */
	private Camera cameraHandle;
	/**
	 * Created only for video calls, in onCreate.
	 */
	private ExecutorService cameraExecutor;
	private PreviewView previewView;

	/**
	 * roomName is both the key passed to findById for this call's CallRecord and the name that
	 * onCallRejected and notifyRemoval compare against before acting. callType is compared with
	 * "audio" or "video" throughout to pick layouts, wake lock and audio routes.
	 */
	private String roomName, localUserId, channelType, callType;
	private User recipient, localUser;

	private LottieAnimationView animationView;
	private BroadcastReceiver pipHangupReceiver;

	/**
	 * onCreate posts the delayed invitation on this handler. onCallAccepted replaces it with a new
	 * Handler for audio calls, and onDestroy clears whatever is queued on the current one.
	 */
	private Handler handler;
	private Runnable timeoutRunnable;
	/**
	 * Sends the broadcast strings to the other side and mutes or unmutes the local mic and video.
	 */
	private CallController callSignaler;
	/**
	 * The contact handler from ChatManager. It delivers this screen's call events and stores
	 * CallRecords in memory.
	 */
	private CallsHandler callHistory;
	private ProcessCameraProvider cameraProvider = null;
	private JitsiMeetView jitsiView;

	/**
	 * One Timer per screen. startCallTimer schedules the elapsed-time display on it, and onDestroy
	 * cancels it.
	 */
	private Timer callTimer;
	/**
	 * videoRequestPending stays true from an incoming video request until it is accepted or
	 * rejected, so the dialog can be shown again after PiP ends. stoppedInBackground is set in
	 * onStop and cleared in onResume.
	 */
	private boolean videoRequestPending = false, micMuted, stoppedInBackground = false;
	/**
	 * Counts timer ticks, one per second. Only startCallTimer reads or changes it.
	 */
	private Double elapsedSeconds = 0d;
	private AudioRouter audioRouter;
	/**
	 * Built by showVideoRequestDialog. The permission and activity-result paths dismiss it, so
	 * those paths run only after the dialog exists.
	 */
	private AlertDialog videoRequestDialog;

	/**
	 * Request codes 1000 and 1001 go to the permission dialog helper and come back in
	 * onActivityResult. The runtime permission requests themselves use 0x12e and 0x12f.
	 */
	private final int videoRequestCode = 1000;
	/**
	 * Set only by the AudioDeviceListener callbacks. Each fallback route choice reads them.
	 */
	private boolean bluetoothConnected = false, headphonesConnected = false;


	/**
	 * The Jitsi view and conference options are given to the base activity before super.onCreate,
	 * and the conference is then joined with the same options. The display name, email and avatar
	 * in those options are taken from the recipient.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.d("OutgoingInvitationActiv", "OutgoingInvitationActivity onCreate");
		setContentView(R.layout.activity_outgoing_invitation);
		// The recipient extra must be present: the calls on recipient a few lines below would
		// throw a NullPointerException otherwise.
		recipient = (User) getIntent().getSerializableExtra("BUNDLE_RECIPIENT");
		channelType = getIntent().getStringExtra("channelType");
		callType = getIntent().getStringExtra("callType");
		roomName = getIntent().getStringExtra("roomName");
		localUser = ChatManager.getInstance().getLoggedUser();
		localUserId = localUser.getEmail();
		final String localUserName = recipient.getContactName();
		final String localUserEmail = recipient.getEmailAddress();
		final String localUserAvatar = recipient.getPictureUrlForSize("512");
		JitsiMeetConferenceOptions options = MeetingUtils.buildConferenceOptions(this.roomName, callType, localUserName, localUserEmail, localUserAvatar);

		jitsiView = findViewById(R.id.jitsiView);
		outgoingCallView = findViewById(R.id.outgoing_call_view);

		setJitsiView(jitsiView);
		setJitsiMeetConferenceOptions(options);

		super.onCreate(savedInstanceState);

		getJitsiView().join(getJitsiMeetConferenceOptions());


		// This activity is passed as the listener, so headset and bluetooth changes come back
		// through onBluetoothChanged and onHeadphonesChanged.
		audioRouter = new AudioRouter(this, OutgoingInvitationActivity.this);
		callTimer = new Timer();
		// The flag is static and may still be true from an earlier call, so it is cleared before
		// any event can read it.
		callConnected = false;
		videoRequestPending = false;

		bindViews();
		bindRecipientInfo();

		callHistory = ChatManager.getInstance().getContactHandler();
		// Registers for call events. onDestroy removes the listener again.
		callHistory.upsertOnCallEventsListener(OutgoingInvitationActivity.this);

		// 32 stays as the wake lock type when the reflective lookup below fails.
		int wakeLockType = 32;

		if (this.callType.equals("audio")) {
			this.audioRouter.setAudioMode(1);
			this.audioRouter.setSpeakerOn(false);

			try {
				// The constant is read by reflection, and any Throwable is swallowed so the
				// default above is used.
				Field field = PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
				wakeLockType = field.getInt(null);
			} catch (Throwable ignored) {
			}

			powerManager = (PowerManager) getSystemService(POWER_SERVICE);

			// The wake lock is created only on the audio path, so proximityWakeLock stays null for
			// video calls. It is tagged with the local class name.
			proximityWakeLock = powerManager.newWakeLock(wakeLockType, getLocalClassName());

			if (!proximityWakeLock.isHeld()) {
				proximityWakeLock.acquire();
			}
		} else {
			// For video, the camera provider is resolved asynchronously, and the preview binds
			// once initCameraProvider's listener runs on the main thread.
			this.audioRouter.setAudioMode(2);
			videoCallActive = true;
			initCameraProvider();
			cameraExecutor = Executors.newSingleThreadExecutor();
		}

		handler = new Handler();
		timeoutRunnable = new Runnable() {
			@Override
			public void run() {
				sendCallInvitation();
			}
		};

		// The invitation goes out 2000 ms after creation. cancelInvitationTimeout,
		// onCallHungUp and onDestroy remove this runnable, so a screen closed within those 2 s
		// sends no invitation.
		handler.postDelayed(timeoutRunnable, 2000);

		showCallingState();
		// The recipient's email is stored on the contact handler for the whole call, and onDestroy
		// clears it.
		ChatManager.getInstance().getContactHandler().setUserEmail(recipient.getEmail());
		// A state above 2 from the controller mutes mic and video, plays the busy sound, reports
		// the callee with sendSuspectCall and then ends the call with the same
		// dispatchCallAnswered call the hang-up button makes.
		callSignaler = new CallController(recipient, channelType, roomName, callType, new CallStatusListener() {

			@Override
			public void onCallStateChanged(int callState) {
				if (callState > 2) {
					ChatManager.getInstance().sendSuspectCall(recipient.getEmailAddress());
					callSignaler.setMicMuted(true);
					callSignaler.setVideoMuted(true);
					CallSoundPlayer.getInstance(getApplicationContext()).playBusySound(callType);
					ChatManager.getInstance().getContactHandler().dispatchCallAnswered(roomName, callType, localUser.getEmail());
				}
			}
		});
		callSignaler.start();

		// The hang-up button does not finish the screen itself. It hands the room, type and local
		// user to the contact handler.
		hangupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ChatManager.getInstance().getContactHandler().dispatchCallAnswered(roomName, callType, localUserId);
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		// Retry rejoins the conference with fresh options and sends a new invitation with a new
		// message id. It then brings back the ongoing-call layer.
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				rejoinCall();
				sendCallInvitation();
				showCallingState();
			}
		});
		// Turning the speaker on turns bluetooth off and routes to the speaker. Turning it off
		// falls back in order: bluetooth when it is both connected and enabled, then wired
		// headphones, then the earpiece. For example, with headphones plugged in and no bluetooth,
		// switching the speaker off routes to "HEADPHONES".
		speakerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				audioRouter.setSpeakerOn(!audioRouter.isSpeakerOn());
				if (audioRouter.isSpeakerOn()) {
					speakerButton.setBackground(getResources().getDrawable(R.drawable.circle_shape_white));
					audioRouter.setBluetoothOn(false);
					bluetoothButton.setBackground(getResources().getDrawable(R.drawable.circle_shape_gray));
					bluetoothButton.setImageResource(R.drawable.ic_bluetooth_disabled_24);
					audioRouter.routeAudio("SPEAKER");
				} else {
					speakerButton.setBackground(getResources().getDrawable(R.drawable.circle_shape_gray));
					if (bluetoothConnected && audioRouter.isBluetoothOn()) {
						audioRouter.routeAudio("BLUETOOTH");
					} else if (headphonesConnected) {
						audioRouter.routeAudio("HEADPHONES");
					} else {
						audioRouter.routeAudio("EARPIECE");
					}
				}
			}
		});

		// Turning bluetooth off falls back to headphones if connected. Otherwise an audio call
		// goes to the earpiece and a video call to the speaker, and the speaker flag is left as it
		// was.
		bluetoothButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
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
					} else if (callType.equals("audio")) {
						audioRouter.routeAudio("EARPIECE");
					} else {
						audioRouter.routeAudio("SPEAKER");
					}
					bluetoothButton.setBackground(getResources().getDrawable(R.drawable.circle_shape_gray));
					bluetoothButton.setImageResource(R.drawable.ic_bluetooth_disabled_24);
				}
			}
		});

		micButton.setColorFilter(ContextCompat.getColor(this, R.color.black), android.graphics.PorterDuff.Mode.MULTIPLY);
		// The button checks only for API level M, while enterPipMode enters picture-in-picture
		// only from API level O.
		pipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					enterPipMode();
				}
			}
		});
	}

	/**
	 * Joins jitsiView again with options built the same way onCreate builds them.
	 */
	private void rejoinCall() {
		final String localUserName = recipient.getContactName();
		final String localUserEmail = recipient.getEmailAddress();
		final String localUserAvatar = recipient.getPictureUrlForSize("512");

		JitsiMeetConferenceOptions options = MeetingUtils.buildConferenceOptions(roomName, callType, localUserName, localUserEmail, localUserAvatar);
		jitsiView.join(options);
	}

	/**
	 * Loads the 512-size picture URL, although the log line prints the plain picture URL.
	 */
	private void bindRecipientInfo() {
		Log.d("@@@@@@", "" + recipient.getPictureUrl());
		GlideUtils.loadImageWithTimeout(this, recipientPhoto, recipient.getPictureUrlForSize("512"), false);
		recipientName.setText(recipient.getDisplayName());
	}

	/**
	 * Each call builds a new message id, puts it in the invitation JSON and in the extras map
	 * under "__mid", then sends it to the recipient as a "call" message.
	 */
	private void sendCallInvitation(){
		Map map = new HashMap();
		String messageId = Crypto.newMessageId();
		String message = MeetingUtils.createCallInvitationJson(roomName, callType, "call_invitation", messageId);
		map.put("__mid", messageId);

		ChatManager.getInstance().sendMessage(recipient, message, channelType, map, "call", new MessageListener() {
			@Override
			public void onMessageError(Message message, ChatException mStatus) {
				Log.d("!!!", "onBeforeMessageSent");
				// The call bookkeeping runs in the listener's onMessageError callback: it stores
				// the recipient on the contact handler, posts the outgoing-call notification and
				// saves a new CallRecord.
				ChatManager.getInstance().getContactHandler().setUserId(recipient.getEmail());
				// The message id stored here as the user name is what onCallMessageDelivered compares against
				// before showing "ringing". onDestroy clears it to null.
				ChatManager.getInstance().getContactHandler().setUserName(message.getId());

				CallNotifier.getInstance().showOutgoingCallNotification(getApplicationContext(), recipient, roomName, callType, localUserId);
				Long timeInMilliseconds = Clock.currentTimeMillis();
				CallRecord record = new CallRecord();
				record.setCallId(recipient.getEmail());
				record.setRoomName(roomName);
				record.setStartTime(timeInMilliseconds);
				record.setEndTime(0L);
				record.setTransferData(0L);
				// Status 4 marks the record as ongoing, the only state closeCallRecord will
				// change. The note holds the invitation's message id, and onCallHungUp later sends
				// it back to the recipient.
				record.setCallerSide(1);
				record.setNewFlag(Boolean.valueOf(false));
				record.setCallType(callType);
				record.setCallStatus(4);
				record.setNote(message.getId());
				// The record is both saved to the database and upserted into the handler's
				// in-memory list.
				callHistory.saveCallToDatabase(record);
				callHistory.upsertCall(record);
			}

			@Override
			public void onMessageDelivered(Message message, ChatException mStatus) {
				Log.d("!!!", "onMessageSentComplete");
				callStateText.setText(getString(R.string.call_calling));
			}

			@Override
			public void onMessageRead(Message message, ChatException mStatus) {
				Log.d("!!!", "onMessageTokenNotValid");
			}
		});
	}

	/**
	 * Must run after setContentView, and needs callType already read, since it hides or shows the
	 * controls by call type. Audio shows only the speaker button. Video shows only the camera
	 * button and hides the video-request button. Both start with bluetooth hidden until
	 * onBluetoothChanged reports a device.
	 */
	private void bindViews() {
		previewView = findViewById(R.id.previewView);
		micButton = findViewById(R.id.chat_mic);
		hangupButton = findViewById(R.id.img_hangup);
		ongoingCallLayer = findViewById(R.id.call_ongoing_layer);
		cancelCallLayer = findViewById(R.id.call_cancel_layer);
		speakerButton = findViewById(R.id.chat_speaker);
		cameraButton = findViewById(R.id.chat_camera);
		videoRequestButton = findViewById(R.id.img_video_call_request);
		bluetoothButton = findViewById(R.id.chat_bluetooth);

		if (callType.equals("audio")) {
			previewView.setVisibility(View.GONE);
			cameraButton.setVisibility(View.GONE);
			bluetoothButton.setVisibility(View.GONE);
			speakerButton.setVisibility(View.VISIBLE);
			speakerButton.setBackground(getResources().getDrawable(R.drawable.circle_shape_gray));
		} else {
			cameraButton.setVisibility(View.VISIBLE);
			cameraButton.setBackground(getResources().getDrawable(R.drawable.circle_shape_white));
			videoRequestButton.setVisibility(View.GONE);
			bluetoothButton.setVisibility(View.GONE);
			speakerButton.setVisibility(View.GONE);
		}

		cancelButton = findViewById(R.id.img_call_cancel);
		retryButton = findViewById(R.id.img_call_retry);
		recipientPhoto = findViewById(R.id.chat_recipient_profile_picture);
		recipientName = findViewById(R.id.chat_recipient_name);
		callStateText = findViewById(R.id.chat_call_state);
		secureText = findViewById(R.id.chat_secure_text);

		pipButton = findViewById(R.id.chat_pip);

		animationView = findViewById(R.id.lottie_animation);
		animationView.setScaleX(4f);
		animationView.setScaleY(4f);
	}

	/**
	 * Clearing the stored user name stops onCallMessageDelivered from matching and replaying the
	 * ringing sound after the answer.
	 */
	@Override
	public void onCallAccepted(String name, String text) {
		ChatManager.getInstance().getContactHandler().setUserId(null);
		ChatManager.getInstance().getContactHandler().setUserName(null);
		CallSoundPlayer.getInstance(this).stopAll();
		callConnected = true;
		callStateText.setText(getString(R.string.call_connecting));

		// A "video" answer stops the local camera preview and swaps the calling layout for the
		// conference view. Any other text keeps the audio layout.
		if (text.equals("video")) {
			unbindCamera();
			animationView.cancelAnimation();
			animationView.setVisibility(View.GONE);
			outgoingCallView.setVisibility(View.GONE);
			jitsiView.setVisibility(View.VISIBLE);
		} else {

			// The call timer starts 5000 ms after an audio answer, so "connecting" shows for about
			// 5 s before 0:00:01 appears.
			handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					startCallTimer();
				}
			}, 5000);
			micButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// micMuted flips on every click. The icon and the controller's mute state
					// follow it only once JitsiMeetView.isLocalTrackCreated is true.
					micMuted = !micMuted;
					if (micMuted) {
						if (JitsiMeetView.isLocalTrackCreated) {
							micButton.setImageResource(R.drawable.ic_mic_off);
							micButton.setBackground(getResources().getDrawable(R.drawable.circle_shape_gray));
							callSignaler.setMicMuted(true);
						}
					} else {
						if (JitsiMeetView.isLocalTrackCreated) {
							micButton.setImageResource(R.drawable.ic_mic_on);
							micButton.setColorFilter(ContextCompat.getColor(OutgoingInvitationActivity.this, R.color.black), android.graphics.PorterDuff.Mode.MULTIPLY);
							micButton.setBackground(getResources().getDrawable(R.drawable.circle_shape_white));
							callSignaler.setMicMuted(false);
						}
					}
				}
			});
		}

		// Asking to switch to video: with camera permission the request is sent at once. Without
		// it, the request waits for the 0x12f result in onRequestPermissionsResult.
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
							public void onClick(View view) {
								if (PermissionUtils.hasAllPermissions(OutgoingInvitationActivity.this, PermissionUtils.cameraPermissions)) {
									Toast.makeText(getApplicationContext(), getString(R.string.call_toast_send_video_request), Toast.LENGTH_LONG).show();
									callSignaler.sendBroadcast("", "BROADCAST_MESSAGE_CALL_VIDEO_REQUEST");
								} else {
									ActivityCompat.requestPermissions(OutgoingInvitationActivity.this, PermissionUtils.cameraPermissions, 0x12f);
								}
							}
						}).show();
			}
		});
	}

	/**
	 * Events for other rooms are ignored. A matching rejection marks the record 0 and finishes.
	 */
	@Override
	public void onCallRejected(String name, String text, String tag) {
		if (name.equals(roomName)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callStateText.setText(getString(R.string.call_status_rejected));
				}
			});
			closeCallRecord(0);
			finish();
		}
	}

	/**
	 * An end event before the call was answered is ignored. After an answer it closes the record
	 * with 6.
	 */
	@Override
	public void onCallEnded(String name) {
		if (callConnected) {
			closeCallRecord(6);
			finish();
		}
	}

	@Override
	public void onCallHungUp(String name, String text, String tag) {
		// Before an answer, the invitation may still be queued, so it is removed to keep it from
		// going out after the hang-up.
		if (!isCallConnected()) {
			handler.removeCallbacks(timeoutRunnable);
		}
		// Hanging up tells the callee with the end-of-call message (the invitation's message id),
		// as IncomingCallService does when the callee hangs up.
		CallRecord record = closeCallRecord(isCallConnected() ? 6 : 1);
		if (record != null) {
			ChatManager.getInstance().sendMessage(recipient, record.getNote(), channelType, new HashMap(), "call", null);
		}
		finish();
	}

	/**
	 * Gives the call's record, while it is still ongoing (status 4), its end time and final status:
	 * 0 rejected, 1 not answered, 6 ended after an answer. Returns it, or null when there was none.
	 */
	private CallRecord closeCallRecord(int status) {
		// Only the first closing event changes the record. Once it leaves status 4, later calls
		// return null and send nothing. For example, a hang-up before an answer sets 1, and a
		// following onCallMissed finds status 1 and leaves it.
		CallRecord record = callHistory.findById(roomName);
		if (record == null || record.getCallStatus() != 4) {
			return null;
		}
		record.setEndTime(Clock.currentTimeMillis());
		record.setCallStatus(status);
		callHistory.updateCall(record);
		// The same record is written to the database, opened with the logged-in user's password,
		// after the in-memory update.
		ChatDatabase.getInstance(this).updateCall(ChatDatabase.getInstance(this).getWritableDatabase(localUser.getPassword()), record);
		return record;
	}

	@Override
	public void onCallMissed(String orErrorCode, String errorMessage, String tag) {
		// Uses the same status choice as onCallHungUp: 6 when the call was answered, 1 otherwise.
		closeCallRecord(isCallConnected() ? 6 : 1);
		finish();
	}

	/**
	 * For this room, shows that the recipient is on another call, hides every control and finishes
	 * 2000 ms later unless the screen is already finishing.
	 */
	@Override
	public void notifyRemoval(String name, String text, String tag) {
		if (name.equals(roomName)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callStateText.setText(recipient.getDisplayName() + " " + getString(R.string.call_on_another_call));
				}
			});
			micButton.setVisibility(View.INVISIBLE);
			speakerButton.setVisibility(View.INVISIBLE);
			cameraButton.setVisibility(View.INVISIBLE);
			bluetoothButton.setVisibility(View.INVISIBLE);
			hangupButton.setVisibility(View.INVISIBLE);
			videoRequestButton.setVisibility(View.INVISIBLE);
			recipientName.setVisibility(View.INVISIBLE);
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (!isFinishing()) {
						finish();
					}
				}
			}, 2000);
		}
	}

	@Override
	public void onCallSignal(String receivedMessage, String message, String hidden) {

		// The recipient's contact name is used in messages, or the email address when the contact
		// name is empty.
		String username;
		if (StringUtils.isNotEmpty(recipient.getContactName())) {
			username = recipient.getContactName();
		} else {
			username = recipient.getEmailAddress();
		}

		// An answer broadcast is acknowledged with a "received" broadcast. Rejection, two-person
		// and hang-up broadcasts are deliberately given no action here.
		if (receivedMessage.equals("BROADCAST_MESSAGE_CALL_ANSWERED")) {
			callSignaler.sendBroadcast("", "BROADCAST_MESSAGE_CALL_ANSWERED_RECEİVED");
		} else if (receivedMessage.equals("BROADCAST_MESSAGE_CALL_REJECTED") || receivedMessage.equals("BROADCAST_MESSAGE_TWO_PERSON_IN_ROOM") || receivedMessage.equals("BROADCAST_MESSAGE_CALL_HANGUP")) {
		} else if (receivedMessage.equals("BROADCAST_MESSAGE_CALL_VIDEO_REQUEST")) {
			// The pending flag is set before the PiP check, so a request that arrives in
			// picture-in-picture is shown as a dialog once PiP ends. Below API level N only the
			// flag and vibration happen.
			videoRequestPending = true;
			CallSoundPlayer.getInstance(this).vibratePattern();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				if (!isInPictureInPictureMode()) {
					showVideoRequestDialog();
				} else {
					Toast.makeText(getApplicationContext(), "" + username + " görüntülü aramaya geçmek istiyor", Toast.LENGTH_SHORT).show();
				}
			}
		} else if (receivedMessage.equals("BROADCAST_MESSAGE_CALL_VIDEO_REQUEST_REJECT")) {
			CallSoundPlayer.getInstance(this).vibrateShort();
			Toast.makeText(getApplicationContext(), "" + username + " " + getString(R.string.call_dialog_recipient_video_request_reject), Toast.LENGTH_LONG).show();
		} else if (receivedMessage.equals("BROADCAST_MESSAGE_CALL_VIDEO_REQUEST_ACCEPT")) {
			// The peer accepted our video request. Here the record is looked up by the message
			// argument, not by roomName, and only an existing record is switched to video and
			// audio mode 2.
			restoreAudioRoute();
			CallRecord record = ChatManager.getInstance().getContactHandler().findById(message);
			if (record != null) {
				record.setCallType("video");
				audioRouter.setAudioMode(2);
			}
			callSignaler.setVideoMuted(false);
			if (proximityWakeLock.isHeld()) {
				proximityWakeLock.release();
			}
			outgoingCallView.setVisibility(View.GONE);
			jitsiView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Finishes without touching the call record.
	 */
	@Override
	public void onPeerHungUp(String name, String orErrorCode) {
		finish();
	}

	@Override
	public void onCallMessageDelivered(String name) {
		// Matches the delivered message against the invitation id stored by sendCallInvitation.
		// Only that delivery shows "ringing" and starts the outgoing tone.
		if (name.equals(ChatManager.getInstance().getContactHandler().getUserName())) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callStateText.setText(getString(R.string.call_ringing));
				}
			});
			CallSoundPlayer.getInstance(getApplicationContext()).playOutgoingSound(callType);
		}
	}

	private void cancelInvitationTimeout() {
		if (handler != null) {
			handler.removeCallbacks(timeoutRunnable);
		}
	}

	private void showCallingState() {
		callStateText.setText(getString(R.string.call_calling));
		ongoingCallLayer.setVisibility(View.VISIBLE);
		cancelCallLayer.setVisibility(View.INVISIBLE);
	}

	/**
	 * Created only on the audio path of onCreate, so both stay null for video calls.
	 */
	private PowerManager powerManager;
	private PowerManager.WakeLock proximityWakeLock;

	public static boolean isCallConnected() {
		return callConnected;
	}

	/**
	 * We will go into picture-in-picture mode using this function.
	 */
	public void enterPipMode() {
		if (this.callType.equals("audio")) {
			// In PiP the proximity lock is released so the screen is not switched off while the
			// call is minimised. onResume acquires it again for audio calls.
			if (proximityWakeLock.isHeld()) {
				proximityWakeLock.release();
			}
		}

		ArrayList<RemoteAction> actions = new ArrayList<RemoteAction>();
		// Broadcast limited to this package and immutable. It is picked up by the receiver
		// registered when PiP starts.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, /*requestId*/49374, new Intent("pip_hangup").setPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE);
		final Icon icon = Icon.createWithResource(this, R.drawable.ic_phone_close_32);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			actions.add(new RemoteAction(icon, "My Action Title", "My Action Description", pendingIntent));
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && jitsiView != null) {
			enterPictureInPictureMode(
					new PictureInPictureParams.Builder()
							.setAspectRatio(new Rational(9, 16))
							.setActions(actions)
							.build());
		}

	}

	/**
	 * On entering PiP, the controls are hidden and the secure label shows the recipient's name
	 * instead.
	 */
	@Override
	public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
		super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			if (isInPictureInPictureMode()) {
				recipientPhoto.setVisibility(View.INVISIBLE);
				micButton.setVisibility(View.INVISIBLE);
				hangupButton.setVisibility(View.INVISIBLE);
				if (this.callType.equals("audio")) {
					speakerButton.setVisibility(View.INVISIBLE);
					videoRequestButton.setVisibility(View.INVISIBLE);
					if (bluetoothConnected) {
						bluetoothButton.setVisibility(View.INVISIBLE);
					}
				} else {
					cameraButton.setVisibility(View.INVISIBLE);
				}
				pipButton.setVisibility(View.INVISIBLE);
				recipientName.setVisibility(View.INVISIBLE);
				secureText.setText(recipient.getDisplayName());
				secureText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				// The receiver ends the call through the same path as the hang-up button. A new
				// one is registered on each entry into PiP, and unregistered when PiP ends or the
				// screen is destroyed.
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
				// On leaving PiP the hang-up receiver goes away. A pending video request is shown
				// again after 750 ms.
				callStateText.setPadding(0, 0, 0, 0);
				if (pipHangupReceiver != null) {
					unregisterReceiver(pipHangupReceiver);
					pipHangupReceiver = null;
				}

				if (videoRequestPending) {
					new Handler().postDelayed(new Runnable() {
						public void run() {
							showVideoRequestDialog();
						}
					}, 750);
				}

				// If onStop has run since the last onResume, leaving PiP ends the call through the
				// contact handler, as the hang-up button does.
				if (stoppedInBackground) {
					ChatManager.getInstance().getContactHandler().dispatchCallAnswered(roomName, callType, localUserId);
				}
			}
		}
	}

	/**
	 * The dialog cannot be cancelled, so it closes only through its accept and reject buttons or
	 * the permission paths. Accepting without camera permission asks for it under 0x12e and leaves
	 * the dialog open.
	 */
	private void showVideoRequestDialog() {
		String username;
		if (StringUtils.isNotEmpty(recipient.getContactName())) {
			username = recipient.getContactName();
		} else {
			username = recipient.getEmailAddress();
		}
		View myView = getLayoutInflater().inflate(R.layout.call_custom_alert_dialog, null);
		videoRequestDialog = new AlertDialog.Builder(this, R.style.CustomAlertDialog).create();
		videoRequestDialog.setView(myView);
		videoRequestDialog.setCancelable(false);
		videoRequestDialog.show();

		TextView alertMessage = myView.findViewById(R.id.textViewAlertDialog);
		Button yesButton = (Button) myView.findViewById(R.id.dialog_button_accept);
		Button noButton = (Button) myView.findViewById(R.id.dialog_button_dismiss);

		alertMessage.setText(username + " " + getString(R.string.call_dialog_recipient_video_request));
		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (PermissionUtils.hasAllPermissions(OutgoingInvitationActivity.this, PermissionUtils.cameraPermissions)) {
					// Accepting clears the pending request, stops the vibration, tells the peer,
					// unmutes video, releases the proximity lock, restores the audio route, marks
					// the record as video and shows the conference view. onActivityResult and
					// onRequestPermissionsResult repeat the same steps.
					videoRequestPending = false;
					videoRequestDialog.dismiss();
					CallSoundPlayer.getInstance(OutgoingInvitationActivity.this).cancelVibration();
					callSignaler.sendBroadcast("", "BROADCAST_MESSAGE_CALL_VIDEO_REQUEST_ACCEPT");
					callSignaler.setVideoMuted(false);
					if (proximityWakeLock.isHeld()) {
						proximityWakeLock.release();
					}
					restoreAudioRoute();
					CallRecord record = ChatManager.getInstance().getContactHandler().findById(roomName);
					if (record != null) {
						record.setCallType("video");
						audioRouter.setAudioMode(2);
					}
					outgoingCallView.setVisibility(View.GONE);
					jitsiView.setVisibility(View.VISIBLE);
				} else {
					ActivityCompat.requestPermissions(OutgoingInvitationActivity.this, PermissionUtils.cameraPermissions, 0x12e);
				}
			}
		});

		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				videoRequestPending = false;
				videoRequestDialog.dismiss();
				CallSoundPlayer.getInstance(OutgoingInvitationActivity.this).cancelVibration();
				callSignaler.sendBroadcast("", "BROADCAST_MESSAGE_CALL_VIDEO_REQUEST_REJECT");
			}
		});
	}

	/**
	 * Hides the calling animation and shows a running clock in the state text.
	 */
	private void startCallTimer() {
		animationView.cancelAnimation();
		animationView.setVisibility(View.GONE);
		callStateText.setTextSize(14f);

		TimerTask timerTask = new TimerTask() {

			public void run() {
				runOnUiThread(new Runnable() {

					public void run() {
						// The count wraps every 86400 ticks. For example, 3725 gives 3725 % 3600 =
						// 125, so seconds 5, minutes 2 and hour 1, shown as "1:02:05".
						elapsedSeconds++;
						int normalizedSeconds = (int) Math.round(elapsedSeconds) % 86400;
						int hours = normalizedSeconds % 3600;
						int seconds = hours % 60;
						int minutes = hours / 60;

						int hour = normalizedSeconds / 3600;
						callStateText.setText(String.format("%d", hour) + ":"
								+ String.format("%02d", minutes) + ":"
								+ String.format("%02d", seconds));
					}
				});
			}
		};

		// Ticks every 1000 ms with no initial delay. Each tick moves to the UI thread before
		// updating, so the first text shown is 0:00:01.
		callTimer.scheduleAtFixedRate(timerTask, 0, 1000);
	}

	private void initCameraProvider() {
		ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
		cameraProviderFuture = ProcessCameraProvider.getInstance(this);

		// The listener runs on the main thread. A failed provider future is only logged, which
		// leaves cameraProvider null.
		cameraProviderFuture.addListener(() -> {
			try {
				cameraProvider = (ProcessCameraProvider) cameraProviderFuture.get();
				bindCamera();   // setup camera and bind to lifecycle
			} catch (Exception e) {
				Log.e("OutgoingInvitationActiv", "setupCameraProvider: " + e.getMessage());
			}
		}, ContextCompat.getMainExecutor(this));
	}

	private void bindCamera() {
		// Preview will show in the previewView
		CameraSelector cameraSelector = new CameraSelector.Builder()
				.requireLensFacing(0)
				.build();

		Preview preview = new Preview.Builder().build();

		try {
			// Unbinds everything first, so only one preview is bound to the lifecycle at a time.
			unbindCamera();
			cameraHandle = cameraProvider.bindToLifecycle(this, cameraSelector, preview);
			preview.setSurfaceProvider(previewView.getSurfaceProvider());

		} catch (Exception ex) {
			Log.e("OutgoingInvitationActiv", ex.getMessage());
		}
	}

	/**
	 * Needs cameraProvider to be set, which happens only after the provider future of a video call
	 * resolves.
	 */
	private void unbindCamera() {
		cameraProvider.unbindAll();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Code 1000 returns from the permission dialog shown for an incoming video request. With
		// camera permission the request is accepted, otherwise it is rejected, so the peer always
		// gets an answer.
		if (requestCode == videoRequestCode) {
			if (PermissionUtils.hasAllPermissions(OutgoingInvitationActivity.this, PermissionUtils.cameraPermissions)) {
				videoRequestPending = false;
				videoRequestDialog.dismiss();
				CallSoundPlayer.getInstance(OutgoingInvitationActivity.this).cancelVibration();
				callSignaler.sendBroadcast("", "BROADCAST_MESSAGE_CALL_VIDEO_REQUEST_ACCEPT");
				callSignaler.setVideoMuted(false);
				if (proximityWakeLock.isHeld()) {
					proximityWakeLock.release();
				}
				restoreAudioRoute();
				CallRecord record = ChatManager.getInstance().getContactHandler().findById(roomName);
				if (record != null) {
					record.setCallType("video");
					audioRouter.setAudioMode(2);
				}
				outgoingCallView.setVisibility(View.GONE);
				jitsiView.setVisibility(View.VISIBLE);
			} else {
				videoRequestPending = false;
				videoRequestDialog.dismiss();
				CallSoundPlayer.getInstance(OutgoingInvitationActivity.this).cancelVibration();
				callSignaler.sendBroadcast("", "BROADCAST_MESSAGE_CALL_VIDEO_REQUEST_REJECT");
			}
		} else if (requestCode == videoRequestCode+1) {
			if (PermissionUtils.hasAllPermissions(OutgoingInvitationActivity.this, PermissionUtils.cameraPermissions)) {
				Toast.makeText(getApplicationContext(), getString(R.string.call_toast_send_video_request), Toast.LENGTH_LONG).show();
				callSignaler.sendBroadcast("", "BROADCAST_MESSAGE_CALL_VIDEO_REQUEST");
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 0x12e comes from the video request dialog's accept button, and full grant runs the
		// accept steps. On denial with permissions still missing, the helper dialog gets
		// videoRequestCode so the outcome reaches onActivityResult.
		if (requestCode == 0x12e) {
			if (PermissionUtils.allGranted(grantResults)) {
				videoRequestPending = false;
				videoRequestDialog.dismiss();
				CallSoundPlayer.getInstance(OutgoingInvitationActivity.this).cancelVibration();
				callSignaler.sendBroadcast("", "BROADCAST_MESSAGE_CALL_VIDEO_REQUEST_ACCEPT");
				callSignaler.setVideoMuted(false);
				if (proximityWakeLock.isHeld()) {
					proximityWakeLock.release();
				}
				restoreAudioRoute();
				CallRecord record = ChatManager.getInstance().getContactHandler().findById(roomName);
				if (record != null) {
					record.setCallType("video");
					audioRouter.setAudioMode(2);
				}
				outgoingCallView.setVisibility(View.GONE);
				jitsiView.setVisibility(View.VISIBLE);
			} else if (PermissionUtils.anyPermissionMissing(this, permissions)) {
				PermissionUtils.showPermissionDialogWithCallback(this, getString(R.string.permission_call_audio_to_video), R.drawable.ic_photo_camera_24dp, false, new PermissionAction() {
					@Override
					public void onSettingsClicked() {
						// Settings keeps videoRequestPending set, leaving the answer to
						// onActivityResult. Dismissal rejects the request.
						videoRequestDialog.dismiss();
						CallSoundPlayer.getInstance(OutgoingInvitationActivity.this).cancelVibration();
					}

					@Override
					public void onDismissClicked() {
						videoRequestPending = false;
						videoRequestDialog.dismiss();
						CallSoundPlayer.getInstance(OutgoingInvitationActivity.this).cancelVibration();
						callSignaler.sendBroadcast("", "BROADCAST_MESSAGE_CALL_VIDEO_REQUEST_REJECT");
					}
				}, videoRequestCode);
			}
		}
		else if (requestCode == 0x12f) {
			if (PermissionUtils.allGranted(grantResults)) {
				Toast.makeText(getApplicationContext(), getString(R.string.call_toast_send_video_request), Toast.LENGTH_LONG).show();
				callSignaler.sendBroadcast("", "BROADCAST_MESSAGE_CALL_VIDEO_REQUEST");
			} else if (PermissionUtils.anyPermissionMissing(this, permissions)) {
				PermissionUtils.showPermissionDialogWithCallback(this, getString(R.string.permission_call_audio_to_video), R.drawable.ic_photo_camera_24dp, false, new PermissionAction() {
					@Override
					public void onSettingsClicked() {
					}

					@Override
					public void onDismissClicked() {
					}
				}, videoRequestCode+1);
			}
		}
	}

	/**
	 * Undoes what entering PiP hid, and acquires the proximity lock again for audio calls. The
	 * bluetooth button comes back only while a device is connected.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.e("OutgoingInvitationActiv", "onResume");
		stoppedInBackground = false;
		recipientPhoto.setVisibility(View.VISIBLE);
		micButton.setVisibility(View.VISIBLE);
		hangupButton.setVisibility(View.VISIBLE);
		pipButton.setVisibility(View.VISIBLE);
		recipientName.setVisibility(View.VISIBLE);
		secureText.setText(getString(R.string.call_secure_text));
		secureText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock, 0, 0, 0);
		if (this.callType.equals("audio")) {
			if (!proximityWakeLock.isHeld()) {
				proximityWakeLock.acquire();
			}
			if (bluetoothConnected) {
				bluetoothButton.setVisibility(View.VISIBLE);
			}
			speakerButton.setVisibility(View.VISIBLE);
			videoRequestButton.setVisibility(View.VISIBLE);
		} else {
			cameraButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Marks the screen as stopped. onPictureInPictureModeChanged uses this to end the call when
	 * PiP closes.
	 */
	@Override
	public void onStop() {
		super.onStop();
		stoppedInBackground = true;
	}

	/**
	 * Leaving the app by the home action puts the call into picture-in-picture instead of stopping
	 * it.
	 */
	@Override
	public void onUserLeaveHint() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			enterPipMode();
		}
	}

	/**
	 * Releases what onCreate and PiP set up: audio mode 0, the invitation runnable and other
	 * queued callbacks, the timer, the PiP receiver, the wake lock, the contact handler's stored
	 * call fields, the event listener, the controller and the sounds.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		audioRouter.setAudioMode(0);
		audioRouter.release();
		cancelInvitationTimeout();
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		callTimer.cancel();
		if (pipHangupReceiver != null) {
			unregisterReceiver(pipHangupReceiver);
		}
		if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
			proximityWakeLock.release();
		}
		ChatManager.getInstance().getContactHandler().setUserId(null);
		ChatManager.getInstance().getContactHandler().setUserName(null);
		ChatManager.getInstance().getContactHandler().setUserEmail(null);
		callHistory.removeOnCallEventsListener(OutgoingInvitationActivity.this);
		if (callSignaler != null) {
			callSignaler.release();
		}
		CallSoundPlayer.getInstance(this).stopAll();
		// The notification id is the hashCode of "call_" followed by the recipient's email
		// address.
		CallNotifier.getInstance().removeNotification(this, ("call_" + recipient.getEmailAddress()).hashCode());
	}

	/**
	 * Chooses bluetooth when it is connected and enabled, then headphones, and otherwise the
	 * speaker, the default used for video.
	 */
	public void restoreAudioRoute() {
		if (bluetoothConnected && audioRouter.isBluetoothOn()) {
			audioRouter.routeAudio("BLUETOOTH");
		} else if (headphonesConnected) {
			audioRouter.routeAudio("HEADPHONES");
		} else {
			audioRouter.routeAudio("SPEAKER");
		}
	}

	@Override
	public void onBluetoothChanged(boolean connected) {
		// A new bluetooth device takes the audio at once and turns the speaker off. The button is
		// shown unless the screen is in picture-in-picture.
		if (connected) {
			bluetoothConnected = true;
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
			// On disconnect, audio is rerouted here only when this room's record is a video call:
			// headphones if connected, otherwise the speaker.
			bluetoothConnected = false;
			audioRouter.setBluetoothOn(false);
			bluetoothButton.setVisibility(View.GONE);
			CallRecord record = ChatManager.getInstance().getContactHandler().findById(roomName);
			if (record != null && record.getCallType().equals("video")) {
				if (headphonesConnected) {
					audioRouter.routeAudio("HEADPHONES");
				} else {
					audioRouter.routeAudio("SPEAKER");
				}
			}
		}
	}

	@Override
	public void onHeadphonesChanged(boolean connected) {
		// Both call types route to headphones when they are plugged in.
		if (connected) {
			headphonesConnected = true;
			if (this.callType.equals("video")) {
				audioRouter.routeAudio("HEADPHONES");
			} else {
				audioRouter.routeAudio("HEADPHONES");
			}
		} else {
			// Unplugging falls back to bluetooth if it is enabled. Otherwise an audio call goes to
			// the earpiece and a video call to the speaker.
			headphonesConnected = false;
			if (audioRouter.isBluetoothOn()) {
				audioRouter.routeAudio("BLUETOOTH");
			} else {
				if (this.callType.equals("audio")) {
					audioRouter.routeAudio("EARPIECE");
				} else {
					audioRouter.routeAudio("SPEAKER");
				}
			}
		}
	}

	/**
	 * Empty, so the back button does not leave the call screen.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Permission requests made through this listener-based overload do nothing here.
	 */
	@Override
	public void requestPermissions(String[] permissions, int requestCode, PermissionListener callback) {

	}
}
