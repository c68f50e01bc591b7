/*
 * Registers a user at the server and starts ChatManager with an account for it. It marks the user
 * online with the same iamonline post the app sends, then broadcasts ACTION_SHUTDOWN and expects
 * the server to hold the user as offline.
 */
package com.melvarex.dev.core.receivers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import app.chat.ChatManager;
import app.chat.Config;
import app.chat.JsonPostTask;
import app.chat.Screen;
import app.chat.UserAccount;
import stub.chatserver.ChatServer;

/** Device shutdown: the ACTION_SHUTDOWN broadcast takes the signed-in user offline on the server. */
@RunWith(RobolectricTestRunner.class)
public class ShutdownTest {

    @Test
    public void shutdownBroadcastTakesTheUserOffline() throws Exception {
        ChatServer server = Screen.server();
        server.state().addUser("ayse.shutdown@example.com", "tok-ayse", "Ayşe", "+905550000021", "PUB-AYSE");
        Application app = RuntimeEnvironment.getApplication();
        UserAccount me = new UserAccount("ayse.shutdown@example.com");
        // First and last name carry the same client id and token that the iamonline post below
        // uses; the password is the database key string.
        me.setFirstName("client-1");
        me.setLastName("tok-ayse");
        me.setPassword("db-key");
        ChatManager.start(app, me);

        // The user is online, as the app reports it with task iamonline.
        HashMap<String, String> online = new HashMap<>();
        online.put("task", "iamonline");
        online.put("eposta", me.getEmailAddress());
        online.put("clientid", "client-1");
        online.put("token", "tok-ayse");
        online.put("status", "1");
        // The online flag is read right after, so the post has to finish before it returns; its
        // target is the label from Config.
        JsonPostTask.post(Config.getInstance().getLabel(), online);
        assertTrue(server.state().user(me.getEmailAddress()).getBoolean("online"));

        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        // Idles before the check so that work queued by the broadcast runs before the server state
        // is read.
        Screen.idle();

        assertFalse(server.state().user(me.getEmailAddress()).getBoolean("online"));
    }
}
