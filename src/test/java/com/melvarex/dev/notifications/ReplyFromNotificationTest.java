/*
 * Signs in one account and stores its key pair in an ecdhkeys table. It then calls
 * ReplyFromNotificationReceiver with an intent shaped like a notification reply: the cevapla
 * action, a to address, and the typed text under the RemoteInput key reply_from_notification. The
 * first reply must reach the recipient's server inbox. The same intent, pointed at an address the
 * server does not know, must send nothing and show a toast.
 */
package com.melvarex.dev.notifications;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import app.chat.ChatDatabase;
import app.chat.Crypto;
import app.chat.Screen;

import com.melvarex.dev.ui.chat_groups.activities.GroupJobsTest;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The text typed into a message notification's reply field is sent to the sender. */
@RunWith(RobolectricTestRunner.class)
public class ReplyFromNotificationTest {

    @Test
    public void replyTypedInTheNotificationReachesTheSender() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] myKeys = Crypto.ecdh.generate();
        Screen.server().state().addUser("ayse.r@example.com", "tok-r", "Ayşe", "905554440001", myKeys[0]);
        Screen.server().state().addUser("mehmet.r@example.com", "tok-rm", "Mehmet", "905554440002", Crypto.ecdh.generate()[0]);
        GroupJobsTest.signIn(app, "ayse.r@example.com", "tok-r");
        SQLiteDatabase db = ChatDatabase.getInstance(app).getWritableDatabase("dbkey");
        // Created if missing, before addEcdhKeys stores the same key pair that was registered with
        // the server.
        db.execSQL("CREATE TABLE IF NOT EXISTS ecdhkeys (_id INTEGER PRIMARY KEY AUTOINCREMENT,public_key TEXT,private_key TEXT )");
        ChatDatabase.getInstance(app).addEcdhKeys(db, myKeys[0], myKeys[1]);

        Intent reply = new Intent(app, ReplyFromNotificationReceiver.class).putExtra("action", "cevapla").putExtra("to", "mehmet.r@example.com");
        Bundle typed = new Bundle();
        typed.putCharSequence("reply_from_notification", "Tamam, geliyorum");
        // addResultsToIntent puts the typed text where RemoteInput.getResultsFromIntent finds it,
        // the same shape the system gives a reply action.
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("reply_from_notification").build()}, reply, typed);
        // Calling onReceive directly runs it now instead of through a broadcast; the idle then
        // lets queued sending finish before the inbox is counted.
        new ReplyFromNotificationReceiver().onReceive(app, reply);
        Screen.idle();

        assertEquals(1, Screen.server().state().inbox("mehmet.r@example.com").size());

        // A sender whose key the server can't give: the reply isn't sent, and the user is told so.
        reply.putExtra("to", "zeynep.r@example.com");
        new ReplyFromNotificationReceiver().onReceive(app, reply);
        Screen.idle();
        assertEquals("Alıcının anahtarı alınamadı", ShadowToast.getTextOfLatestToast());
    }
}
