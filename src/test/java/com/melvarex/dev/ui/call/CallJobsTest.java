/*
 * Each test signs one account in with a push token and plays the peer's device by posting forms as
 * the peer and encrypting bodies with the peer's private half. It then delivers the pushes and
 * drives the call screens, IncomingCallService and notifications. What the peer received is read
 * back from its server inbox and decrypted in callsReadBy. peer must run first in each test, since
 * posting as users, peerSends and callsReadBy rely on the accounts it registers and the key fields
 * it sets. Two of the tests reset CallSoundPlayer's static instance at the end.
 */
package com.melvarex.dev.ui.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.CallSoundPlayer;
import app.chat.ChatActions;
import app.chat.ChatManager;
import app.chat.Config;
import app.chat.Crypto;
import app.chat.JsonPostTask;
import app.chat.MeetingUtils;
import app.chat.PermissionUtils;
import app.chat.Screen;
import app.chat.User;
import app.chat.UserAccount;

import com.daimajia.swipe.SwipeLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.melvarex.dev.R;
import com.melvarex.dev.ui.messages.activities.MessageListActivity;
import com.melvarex.dev.ui.tabs.LoggedIn;
import com.melvarex.dev.ui.tabs.YildizTabActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Calls: an outgoing call invites the callee and, answered and hung up, ends its record and tells
 * the callee; a call hung up while it rings comes back as the missed-call note; an incoming
 * call rings from its push, and rejecting it from the notification answers the caller. The
 * peer's device is played through the protocol.
 */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by peer. Index 0 of each pair is registered with the server; index 1 is the private half
     * that encrypts the peer's bodies and opens what the peer received.
     */
    private String[] myKeys;
    private String[] peerKeys;

    /** Signs "me" in with its push token at the server; the peer, as a contact picker hands it on with its key. */
    private User peer(String me, String peer) throws Exception {
        myKeys = Crypto.ecdh.generate();
        peerKeys = Crypto.ecdh.generate();
        Screen.server().state().addUser(me, "tok-" + me, "Ben", "905551110001", myKeys[0]);
        Screen.server().state().addUser(peer, "tok-" + peer, "Mehmet", "905551110002", peerKeys[0]);
        Screen.signIn(me, "tok-" + me, myKeys);
        // This post helper adds no task of its own, so the task goes in as a field pair.
        post(me, "task", "iosupdate", "fbtoken", FirebaseMessaging.getInstance().getToken().getResult());
        // Returns a fresh account object for the peer carrying its public half as alias, not the
        // server's record.
        UserAccount other = new UserAccount(peer);
        other.setAlias(peerKeys[0]);
        return other;
    }

    private void post(String from, String... fields) throws Exception {
        // Map.of builds an immutable map that rejects nulls, so from must not be null, and the map
        // is copied into a HashMap before the extra pairs go in.
        Map<String, String> params = new HashMap<>(Map.of("eposta", from, "clientid", "", "token", "tok-" + from));
        for (int i = 0; i < fields.length; i += 2) params.put(fields[i], fields[i + 1]);
        JsonPostTask.post(Config.getInstance().getLabel(), params);
    }

    /** The peer sends me a call message, as its app does, and the push reaches this device. */
    private void peerSendsCall(String peer, String me, String mid, String text) throws Exception {
        // A call message is an ordinary send_message of type call whose text is the call JSON.
        peerSends(peer, me, mid, "call", text);
    }

    private void peerSends(String peer, String me, String mid, String type, String text) throws Exception {
        JSONObject body = new JSONObject().put("mid", mid).put("to", me).put("from", peer).put("message", text)
                .put("messagetype", type).put("hash", "").put("date", System.currentTimeMillis()).put("rand", "5a");
        post(peer, "task", "send_message", "to", me, "type", type, "mid", mid, "date", String.valueOf(System.currentTimeMillis()),
                "data", Crypto.ecdh.encrypt(peerKeys[1], myKeys[0], body.toString()));
        // Unlike the message tests, no push count is asserted; the idle lets the service or screen
        // react before the caller checks.
        FirebaseMessaging.deliverPending(app);
        Screen.idle();
    }

    /** The call messages the peer received, each opened with the peer's key: [message id, body]. */
    private List<String[]> callsReadBy(String peer) throws Exception {
        List<String[]> read = new ArrayList<>();
        for (JSONObject event : Screen.server().state().inbox(peer)) {
            // Only events of type call are kept; every other event in the inbox is skipped.
            if (!"call".equals(event.optString("type"))) continue;
            // Each call event carries the sender's public key in pub, and the peer's private half
            // with it opens the body.
            JSONObject body = new JSONObject(Crypto.ecdh.decrypt(peerKeys[1], event.getString("pub"), event.getString("data")));
            read.add(new String[]{body.getString("mid"), body.getString("message")});
        }
        return read;
    }

    /** Starts an audio call with the peer as the app does; its call screen is shown. */
    private ActivityController<OutgoingInvitationActivity> call(User peer) {
        // startCall launches the outgoing screen by intent; that intent is taken off the
        // started-activity queue and built with setup.
        ChatActions.getInstance().startCall(peer, "audio", "direct");
        ActivityController<OutgoingInvitationActivity> call = Robolectric.buildActivity(OutgoingInvitationActivity.class,
                Shadows.shadowOf(app).getNextStartedActivity()).setup();
        Screen.idle();
        return call;
    }

    @Test
    public void outgoingCallIsAnsweredThenHungUp() throws Exception {
        User peer = peer("ayse.c1@example.com", "mehmet.c1@example.com");
        // The host's sound: the voice-call stream is audible and the player knows the ring-back.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_VOICE_CALL, 5, 0);
        // Registers media info for the ring-back resource so the shadow player can prepare it:
        // 3000 ms duration and 0 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/raw/call_outgoing")),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every player created from here on, so the test can see which one
        // is playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        OutgoingInvitationActivity screen = call(peer).get();
        // The room name the screen was started with is the key of the call record and of the
        // answers that refer to it.
        String room = screen.getIntent().getStringExtra("roomName");
        List<String[]> invited = callsReadBy("mehmet.c1@example.com");
        assertEquals("call_invitation", new JSONObject(invited.get(0)[1]).getString("callstatus"));
        // Stands for the callee's phone fetching its messages; the push this sends back to me is
        // what the ring-back check waits on.
        post("mehmet.c1@example.com", "task", "get_messages");
        FirebaseMessaging.deliverPending(app);
        Screen.idle();
        assertTrue("the ring-back plays", players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED));

        peerSendsCall("mehmet.c1@example.com", "ayse.c1@example.com", "c1-a",
                MeetingUtils.createCallInvitationJson(room, "audio", "call_invitation_answer_accept", ""));
        // After the accept answer, no collected player may still be in STARTED.
        assertFalse("answered, the ring-back stops", players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED));
        screen.findViewById(R.id.img_hangup).performClick();
        Screen.idle();

        // The record is found by room name, and status 6 is expected after an answered call is
        // hung up.
        assertEquals(6, ChatManager.getInstance().getContactHandler().findById(room).getCallStatus());
        List<String[]> read = callsReadBy("mehmet.c1@example.com");
        // The last call message the peer got has the invitation's message id as its whole text.
        assertEquals("the end-of-call message names the invitation", invited.get(0)[0], read.get(read.size() - 1)[1]);
    }

    /** The answered call goes to picture-in-picture when I leave it; its window's hang-up ends it, and the closed screen leaves no receiver. */
    @Test
    public void callIsHungUpFromItsPictureInPictureWindow() throws Exception {
        User peer = peer("ayse.c6@example.com", "mehmet.c6@example.com");
        ActivityController<OutgoingInvitationActivity> call = call(peer);
        String room = call.get().getIntent().getStringExtra("roomName");
        peerSendsCall("mehmet.c6@example.com", "ayse.c6@example.com", "c6-a",
                MeetingUtils.createCallInvitationJson(room, "audio", "call_invitation_answer_accept", ""));
        // userLeaving triggers the leave hint, and the move into picture-in-picture is then
        // reported to the activity by hand.
        call.userLeaving();
        call.get().onPictureInPictureModeChanged(true, call.get().getResources().getConfiguration());

        // The broadcast is limited to the app's own package, the same way the window's hang-up
        // would send it.
        app.sendBroadcast(new Intent("pip_hangup").setPackage(app.getPackageName()));
        Screen.idle();
        assertEquals(6, ChatManager.getInstance().getContactHandler().findById(room).getCallStatus());
        call.pause().stop().destroy();
        // After destroy, no registered receiver may still filter pip_hangup.
        assertTrue("the ended call's screen leaves no receiver behind", Shadows.shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(receiver -> receiver.getIntentFilter().hasAction("pip_hangup")));
    }

    /**
     * I hang up while it rings; the callee's phone sends its missed-call note (an empty message of
     * the call's type). On Wi-Fi with the default auto-download, my chats tab and chat show the
     * missed call, and nothing is downloaded.
     */
    @Test
    public void missedCallNoteIsListedAsTheMissedCall() throws Exception {
        User peer = peer("ayse.c3@example.com", "mehmet.c3@example.com");
        // Wi-Fi is set as connected, so the default auto-download rules for Wi-Fi apply to the
        // note.
        Shadows.shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        OutgoingInvitationActivity screen = call(peer).get();
        screen.findViewById(R.id.img_hangup).performClick();
        Screen.idle();
        // The note has the call's kind, audio, as its type instead of call, and empty text.
        peerSends("mehmet.c3@example.com", "ayse.c3@example.com", "c3-note", "audio", "");
        // Direct-chat notifications are keyed by the sender email's hashCode.
        Notification note = Shadows.shadowOf(app.getSystemService(NotificationManager.class)).getNotification("mehmet.c3@example.com".hashCode());
        assertEquals("Cevapsız sesli arama", String.valueOf(note.extras.get(Notification.EXTRA_TEXT)));

        YildizTabActivity main = Robolectric.buildActivity(YildizTabActivity.class).setup().get();
        Screen.idle();
        RecyclerView list = main.findViewById(R.id.conversations_list);
        // Lays out the decor view so that the list's children exist before describe and
        // getChildAt(0) read them.
        LoggedIn.layout(main.getWindow().getDecorView());
        assertTrue(Screen.describe(main).contains("#last_text_message \"  Cevapsız sesli arama\""));
        ((SwipeLayout) list.getChildAt(0)).getSurfaceView().performClick();
        MessageListActivity chat = Robolectric.buildActivity(MessageListActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        Screen.idle();
        LoggedIn.layout(chat.getWindow().getDecorView());
        String shown = Screen.describe(chat);
        // The chat shows the missed-call label followed by a colon, and no download button may
        // appear for the note.
        assertTrue(shown, shown.contains("\"Cevapsız sesli arama: "));
        assertFalse(shown.contains("#file_download_button"));
    }

    /**
     * The invitation reaching the callee's phone shows ringing; the callee's phone times out and
     * answers not_answered, which closes my call screen, its record and its notification.
     */
    @Test
    public void unansweredCallRingsThenCloses() throws Exception {
        User peer = peer("ayse.c4@example.com", "mehmet.c4@example.com");
        ActivityController<OutgoingInvitationActivity> call = call(peer);
        String room = call.get().getIntent().getStringExtra("roomName");
        ShadowNotificationManager notifications = Shadows.shadowOf(app.getSystemService(NotificationManager.class));
        // Before any answer, exactly one notification is shown; the not_answered answer must
        // remove it.
        assertEquals(1, notifications.size());

        post("mehmet.c4@example.com", "task", "get_messages");
        FirebaseMessaging.deliverPending(app);
        Screen.idle();
        // The ringing label appears only after the callee's fetch has been delivered.
        assertEquals("Çalıyor…", ((TextView) call.get().findViewById(R.id.chat_call_state)).getText().toString());

        peerSendsCall("mehmet.c4@example.com", "ayse.c4@example.com", "c4-m1",
                MeetingUtils.createCallInvitationJson(room, "audio", "call_invitation_answer_not_answered", ""));
        assertTrue(call.get().isFinishing());
        // The screen is taken through pause, stop and destroy before the record and notifications
        // are checked.
        call.pause().stop().destroy();
        // Status 1 for a call that was never answered, against 6 for an answered call hung up and
        // 3 for a rejected one.
        assertEquals(1, ChatManager.getInstance().getContactHandler().findById(room).getCallStatus());
        assertEquals(0, notifications.size());
    }

    /** Two callers hang up while it rings: each missed-call notification's Geri Ara calls back its own caller. */
    @Test
    public void eachMissedCallIsCalledBackToItsCaller() throws Exception {
        peer("ayse.c5@example.com", "mehmet.c5@example.com");
        // The second caller reuses the peer's key pair, so the encryption in peerSends works for
        // both callers.
        Screen.server().state().addUser("zeynep.c5@example.com", "tok-zeynep.c5@example.com", "Zeynep", "905551110003", peerKeys[0]);
        String[] callers = {"mehmet.c5@example.com", "zeynep.c5@example.com"};
        for (String caller : callers) {
            // Each caller gets its own room name, and its first message id doubles as the
            // invitation's reference.
            peerSendsCall(caller, "ayse.c5@example.com", caller + "-m1",
                    MeetingUtils.createCallInvitationJson("room-" + caller, "audio", "call_invitation", caller + "-m1"));
            // The incoming call starts IncomingCallService; it is built from the started-service
            // queue and given a start command so it rings.
            ServiceController<IncomingCallService> ringing = Robolectric.buildService(IncomingCallService.class,
                    Shadows.shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            // A call message whose text is the first message id stands for the caller hanging up
            // while it rings.
            peerSendsCall(caller, "ayse.c5@example.com", caller + "-m2", caller + "-m1");
            // Destroyed before the next caller, so each ring runs in its own service instance.
            ringing.destroy();
        }
        ShadowNotificationManager notifications = Shadows.shadowOf(app.getSystemService(NotificationManager.class));
        for (String caller : callers) {
            // Missed-call notifications are keyed by the hashCode of missed_call_ followed by the
            // caller's email, so two callers get two separate notifications.
            Notification missed = notifications.getNotification(("missed_call_" + caller).hashCode());
            // The first action is the call-back one, and its saved intent must carry its own
            // caller as BUNDLE_RECIPIENT.
            Intent callBack = Shadows.shadowOf(missed.actions[0].actionIntent).getSavedIntent();
            assertEquals(caller, ((User) callBack.getSerializableExtra("BUNDLE_RECIPIENT")).getEmail());
        }
        // The ring's CallSoundPlayer keeps the first context it is given, here this test's.
        ReflectionHelpers.setStaticField(CallSoundPlayer.class, "instance", null);
    }

    /** An incoming call answered from its notification goes to picture-in-picture when I leave it; hung up there, its closed screen leaves no receiver. */
    @Test
    public void incomingCallAnsweredFromItsNotificationIsHungUpFromItsPictureInPictureWindow() throws Exception {
        peer("ayse.c7@example.com", "mehmet.c7@example.com");
        // Granted before the call arrives, so the answer path runs with audio permissions already
        // held.
        Shadows.shadowOf(app).grantPermissions(PermissionUtils.audioPermissions);
        peerSendsCall("mehmet.c7@example.com", "ayse.c7@example.com", "c7-m1",
                MeetingUtils.createCallInvitationJson("room-77", "audio", "call_invitation", "c7-m1"));
        IncomingCallService service = Robolectric.buildService(IncomingCallService.class, Shadows.shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        Notification ringing = Shadows.shadowOf(service).getLastForegroundNotification();
        // actions[0] of the ringing notification answers the call; its saved intent opens the
        // incoming screen directly.
        ActivityController<IncomingInvitationActivity> screen = Robolectric.buildActivity(IncomingInvitationActivity.class,
                Shadows.shadowOf(ringing.actions[0].actionIntent).getSavedIntent()).setup();
        Screen.idle();
        // Answering sends the accept status as the first call message in the caller's inbox.
        assertEquals("call_invitation_answer_accept", new JSONObject(callsReadBy("mehmet.c7@example.com").get(0)[1]).getString("callstatus"));

        screen.userLeaving();
        screen.get().onPictureInPictureModeChanged(true, screen.get().getResources().getConfiguration());
        app.sendBroadcast(new Intent("pip_hangup").setPackage(app.getPackageName()));
        Screen.idle();
        // The hang-up from the window adds a second call message after the accept.
        assertEquals(2, callsReadBy("mehmet.c7@example.com").size());
        screen.pause().stop().destroy();
        assertTrue(Shadows.shadowOf(app).getRegisteredReceivers().stream().noneMatch(receiver -> receiver.getIntentFilter().hasAction("pip_hangup")));
        ReflectionHelpers.setStaticField(CallSoundPlayer.class, "instance", null);
    }

    @Test
    public void incomingCallRingsAndIsRejectedFromItsNotification() throws Exception {
        peer("ayse.c2@example.com", "mehmet.c2@example.com");
        peerSendsCall("mehmet.c2@example.com", "ayse.c2@example.com", "c2-m1",
                MeetingUtils.createCallInvitationJson("room-42", "audio", "call_invitation", "c2-m1"));
        // The push starts IncomingCallService; the started intent is taken off the queue, and the
        // service is created and started with it.
        Intent ring = Shadows.shadowOf(app).getNextStartedService();
        IncomingCallService service = Robolectric.buildService(IncomingCallService.class, ring).create().startCommand(0, 1).get();
        Notification ringing = Shadows.shadowOf(service).getLastForegroundNotification();
        assertTrue(String.valueOf(ringing.extras.get(Notification.EXTRA_TEXT)).contains("Gelen Sesli Arama"));
        // While it rings, the room's record already exists with status 4.
        assertEquals("listed while it rings", 4, ChatManager.getInstance().getContactHandler().findById("room-42").getCallStatus());

        // On the ringing screen, a touch at the top of the reject control is no swipe: the call rings on.
        IncomingInvitationActivity screen = Robolectric.buildActivity(IncomingInvitationActivity.class,
                Shadows.shadowOf(ringing.fullScreenIntent).getSavedIntent()).setup().get();
        LoggedIn.layout(screen.getWindow().getDecorView());
        View reject = screen.findViewById(R.id.callButtonReject);
        // A down and an up at half the width and 1 px from the top, with no movement between them,
        // so no swipe is made and the peer must receive no answer.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            reject.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, reject.getWidth() / 2f, 1, 0));
        }
        Screen.idle();
        assertTrue(callsReadBy("mehmet.c2@example.com").isEmpty());

        // actions[1] of the ringing notification rejects the call.
        ringing.actions[1].actionIntent.send();
        Screen.idle();

        // The reject answer names the room it rejects, and the record's status becomes 3.
        JSONObject answer = new JSONObject(callsReadBy("mehmet.c2@example.com").get(0)[1]);
        assertEquals("call_invitation_answer_reject", answer.getString("callstatus"));
        assertEquals("room-42", answer.getString("roomname"));
        assertEquals(3, ChatManager.getInstance().getContactHandler().findById("room-42").getCallStatus());
    }
}
