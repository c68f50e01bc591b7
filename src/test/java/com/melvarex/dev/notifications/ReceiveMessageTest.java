package com.melvarex.dev.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.app.NotificationManager;

import com.google.firebase.messaging.FirebaseMessaging;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.HashMap;
import java.util.Map;

import app.chat.ChatDatabase;
import app.chat.ChatManager;
import app.chat.Config;
import app.chat.Crypto;
import app.chat.JsonPostTask;
import app.chat.Message;
import app.chat.MessageListener;
import app.chat.ChatException;
import app.chat.Screen;
import app.chat.User;
import app.chat.UserAccount;

/** J4: a message from another user reaches this device as a push, is stored, listed and notified; read ticks come back the same way. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveMessageTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private String[] myKeys;
    private String[] peerKeys;

    /** Signs in "me" as the app keeps a session (user, DB key pair, push token at the server); the peer is only known to the server. */
    private User signIn(String me, String peer) throws Exception {
        myKeys = Crypto.ecdh.generate();
        peerKeys = Crypto.ecdh.generate();
        Screen.server().state().addUser(me, "tok-" + me, "Ben", "90555" + Math.abs(me.hashCode() % 10000000), myKeys[0]);
        Screen.server().state().addUser(peer, "tok-" + peer, "Mehmet", "90544" + Math.abs(peer.hashCode() % 10000000), peerKeys[0]);
        User user = Screen.signIn(me, "tok-" + me, myKeys);
        String pushToken = FirebaseMessaging.getInstance().getToken().getResult();
        post(me, "iosupdate", "fbtoken", pushToken);
        return user;
    }

    private String post(String from, String task, String... fields) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("task", task);
        params.put("eposta", from);
        params.put("clientid", "");
        params.put("token", "tok-" + from);
        for (int i = 0; i < fields.length; i += 2) params.put(fields[i], fields[i + 1]);
        return JsonPostTask.post(Config.getInstance().getLabel(), params);
    }

    @Test
    public void pushedMessageIsStoredListedAndNotified() throws Exception {
        signIn("ayse.r1@example.com", "mehmet.r1@example.com");
        JSONObject body = new JSONObject().put("mid", "r1-m1").put("to", "ayse.r1@example.com").put("from", "mehmet.r1@example.com")
                .put("message", "Merhaba Ayşe").put("messagetype", "text").put("hash", "").put("date", 1765800000000L).put("rand", "5a");
        post("mehmet.r1@example.com", "send_message", "to", "ayse.r1@example.com", "type", "text", "mid", "r1-m1",
                "date", "1765800000000", "data", Crypto.ecdh.encrypt(peerKeys[1], myKeys[0], body.toString()));

        assertEquals(1, FirebaseMessaging.deliverPending(app));
        Screen.idle();

        SQLiteDatabase db = ChatDatabase.getInstance(app).getWritableDatabase("db-key");
        Message stored = ChatDatabase.getInstance(app).getMessageByMid(db, "r1-m1");
        assertNotNull(stored);
        assertEquals("Merhaba Ayşe", stored.getMimeType());
        assertEquals("mehmet.r1@example.com", stored.getSender());
        assertEquals("Merhaba Ayşe", ChatDatabase.getInstance(app).getConversation(db, "mehmet.r1@example.com").getLastMessageText());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(1, Shadows.shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void peerReadingMyMessageTurnsItsTickToRead() throws Exception {
        signIn("ayse.r2@example.com", "mehmet.r2@example.com");
        User peer = new UserAccount("mehmet.r2@example.com");
        peer.setEmailAddress("mehmet.r2@example.com");
        peer.setAlias(peerKeys[0]);
        final Message[] sent = new Message[1];
        ChatManager.getInstance().sendTextMessage(peer, "direct", "text", "Selam Mehmet", new HashMap<String, Object>(), new MessageListener() {
            public void onMessageError(Message message, ChatException e) { }
            public void onMessageDelivered(Message message, ChatException e) { sent[0] = message; }
            public void onMessageRead(Message message, ChatException e) { }
        });
        Screen.idle();
        assertNotNull("the server took the message", sent[0]);
        SQLiteDatabase db0 = ChatDatabase.getInstance(app).getWritableDatabase("db-key");
        assertEquals("kept and marked sent", 100L, (long) ChatDatabase.getInstance(app).getMessageByMid(db0, sent[0].getId()).getStatus());

        post("mehmet.r2@example.com", "message_read", "to", "ayse.r2@example.com", "mid", "[\"" + sent[0].getId() + "\"]");
        FirebaseMessaging.deliverPending(app);
        Screen.idle();

        SQLiteDatabase db = ChatDatabase.getInstance(app).getWritableDatabase("db-key");
        assertEquals(300L, (long) ChatDatabase.getInstance(app).getConversation(db, "mehmet.r2@example.com").getStatus());
    }
}
