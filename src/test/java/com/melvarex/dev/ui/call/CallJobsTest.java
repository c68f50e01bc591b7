package com.melvarex.dev.ui.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import app.chat.ChatDatabase;
import app.chat.ChatManager;
import app.chat.Crypto;
import app.chat.Screen;
import app.chat.User;
import app.chat.UserAccount;

import com.melvarex.dev.notifications.CallNotificationButtonReceiver;
import com.melvarex.dev.ui.chat_groups.activities.GroupJobsTest;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Calls: an outgoing call sends its invitation (J11); an incoming call rings in a notification whose reject button answers the caller (J12). */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private User peer(String me, String peer) throws Exception {
        String[] myKeys = Crypto.ecdh.generate();
        Screen.server().state().addUser(me, "tok-" + me, "Ben", "905551110001", myKeys[0]);
        Screen.server().state().addUser(peer, "tok-" + peer, "Mehmet", "905551110002", Crypto.ecdh.generate()[0]);
        GroupJobsTest.signIn(app, me, "tok-" + me);
        SQLiteDatabase db = ChatDatabase.getInstance(app).getWritableDatabase("dbkey");
        db.execSQL("CREATE TABLE IF NOT EXISTS ecdhkeys (_id INTEGER PRIMARY KEY AUTOINCREMENT,public_key TEXT,private_key TEXT )");
        ChatDatabase.getInstance(app).addEcdhKeys(db, myKeys[0], myKeys[1]);
        UserAccount other = new UserAccount(peer);
        other.setEmail(peer);
        return other;
    }

    private Intent call(Class<?> target, User peer) {
        return new Intent(app, target).putExtra("BUNDLE_RECIPIENT", peer).putExtra("roomName", "room-42")
                .putExtra("callType", "audio").putExtra("channelType", "direct").putExtra("voipIdentifier", "mid-42");
    }

    /** The "call" messages the server took for this user. */
    private int callsTo(String email) throws Exception {
        int count = 0;
        for (JSONObject entry : Screen.server().state().log("call")) if (email.equals(entry.getString("to"))) count++;
        return count;
    }

    @Test
    public void outgoingCallSendsTheInvitation() throws Exception {
        User peer = peer("ayse.c1@example.com", "mehmet.c1@example.com");
        OutgoingInvitationActivity screen = Robolectric.buildActivity(OutgoingInvitationActivity.class, call(OutgoingInvitationActivity.class, peer)).setup().get();
        Screen.idle();
        System.out.println(Screen.describe(screen));

        assertEquals(1, callsTo("mehmet.c1@example.com"));
        assertTrue(Screen.describe(screen).contains("#chat_call_state \"Aranıyor…\""));
    }

    @Test
    public void incomingCallRingsAndIsRejectedFromItsNotification() throws Exception {
        User peer = peer("ayse.c2@example.com", "mehmet.c2@example.com");
        Intent start = call(IncomingCallService.class, peer);
        IncomingCallService service = Robolectric.buildService(IncomingCallService.class, start).create().startCommand(0, 1).get();
        Notification ringing = Shadows.shadowOf(service).getLastForegroundNotification();
        assertTrue(String.valueOf(ringing.extras.get(Notification.EXTRA_TEXT)).contains("Gelen Sesli Arama"));

        Intent reject = new Intent(app, CallNotificationButtonReceiver.class).putExtra("action", "call_invitation_answer_reject")
                .putExtras(start.getExtras());
        new CallNotificationButtonReceiver().onReceive(app, reject);
        Screen.idle();

        assertEquals(1, callsTo("mehmet.c2@example.com"));
    }
}
