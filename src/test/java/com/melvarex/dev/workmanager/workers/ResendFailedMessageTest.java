package com.melvarex.dev.workmanager.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.chat.ChatActions;
import app.chat.ChatException;
import app.chat.ChatManager;
import app.chat.Message;
import app.chat.MessageListener;
import app.chat.Screen;
import app.chat.UserAccount;
import stub.chatserver.ChatServer;

/**
 * A text message whose sending failed (the recipient had no key yet) is handed to
 * ChatActions.addFailedMessage, as ConversationMessagesHandler does on a failed send; the workers then
 * fetch the recipient's key (GetPublicKeyFromServer) and send the stored message again
 * (SendTextMessageWorker), so the recipient's inbox on the server gets it.
 */
@RunWith(RobolectricTestRunner.class)
public class ResendFailedMessageTest {

    @Test
    public void failedMessageIsSentAgainByTheWorkers() throws Exception {
        ChatServer server = Screen.server();
        server.state().addUser("ayse.resend@example.com", "tok-ayse", "Ayşe", "+905550000031", "PUB-AYSE");
        // Bora has no key yet, so the server refuses the first send (status 45).
        server.state().addUser("bora.resend@example.com", "tok-bora", "Bora", "+905550000032", "");
        Application app = RuntimeEnvironment.getApplication();
        UserAccount me = new UserAccount("ayse.resend@example.com");
        me.setFirstName("client-1");
        me.setLastName("tok-ayse");
        me.setPassword("db-key");
        ChatManager.start(app, me);

        UserAccount bora = new UserAccount("bora.resend@example.com", "Bora");
        AtomicReference<Message> stored = new AtomicReference<>();
        ChatManager.getInstance().sendMessage(bora, "merhaba", "direct", new HashMap<String, Object>(), "text", new MessageListener() {
            @Override
            public void onMessageError(Message message, ChatException exception) {
                stored.compareAndSet(null, message);
            }

            @Override
            public void onMessageDelivered(Message message, ChatException exception) {
            }

            @Override
            public void onMessageRead(Message message, ChatException exception) {
            }
        });
        Screen.idle();
        assertNotNull(stored.get());
        assertEquals(0, server.state().inbox(bora.getEmail()).size());
        // Bora's key is on the server now.
        server.state().addUser("bora.resend@example.com", "tok-bora", "Bora", "+905550000032", "PUB-BORA");

        // The device is online (a validated Wi-Fi network), which the resend waits for.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);

        ChatActions.getInstance().addFailedMessage(stored.get());
        for (int i = 0; i < 5 && server.state().inbox(bora.getEmail()).isEmpty(); i++) {
            Screen.idle();
        }

        List<JSONObject> inbox = server.state().inbox(bora.getEmail());
        assertEquals(1, inbox.size());
        assertEquals(stored.get().getId(), inbox.get(0).getString("mid"));
    }
}
