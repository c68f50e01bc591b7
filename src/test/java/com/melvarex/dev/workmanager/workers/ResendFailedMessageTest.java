/*
 * Drives the app's failed-send queue against the test chat server. The first test lets a send to a
 * keyless user fail, gives that user a key, marks the device online and hands the failed message
 * back to ChatActions, then idles until the server inbox holds it. The other two tests sign in
 * with generated ECDH key pairs and make a send fail offline by routing every connection through a
 * proxy on a closed port. They then bring the network back through networkUp and use
 * peerInboxAfterWork to wait for the delete event or the encrypted call invitation. The @After
 * method restores the direct ProxySelector.
 */
package com.melvarex.dev.workmanager.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;
import com.melvarex.dev.ui.tabs.LoggedIn;
import com.melvarex.dev.connectivity.NetworkReceiver;
import com.melvarex.dev.ui.call.OutgoingInvitationActivity;
import com.melvarex.dev.ui.messages.activities.MessageListActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.chat.ChatActions;
import app.chat.ChatAdapter;
import app.chat.ChatException;
import app.chat.ChatManager;
import app.chat.Crypto;
import app.chat.Message;
import app.chat.MessageListener;
import app.chat.Screen;
import app.chat.UserAccount;
import stub.chatserver.ChatServer;

/**
 * A text message whose sending failed (the recipient had no key yet) is handed to
 * ChatActions.addFailedMessage, as ConversationMessagesHandler does on a failed send; the workers then
 * fetch the recipient's key (GetPublicKeyFromServer) and send the stored message again
 * (SendTextMessageWorker), so the recipient's inbox on the server gets it. Sends that fail while the
 * device is offline (a delete for everyone, a call invitation) are queued the same way and reach the
 * peer once the network is back, as the system reports it (network callback and connectivity broadcast).
 */
@RunWith(RobolectricTestRunner.class)
public class ResendFailedMessageTest {

    /**
     * Captured when the class loads, before any test replaces the default selector, so networkBack
     * and networkUp can restore it.
     */
    private static final ProxySelector DIRECT = ProxySelector.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by signIn; index 0 is the half registered on the server as the public key, and index 1
     * is the half passed to decrypt.
     */
    private String[] myKeys;
    private String[] peerKeys;

    @After
    public void networkBack() {
        ProxySelector.setDefault(DIRECT);
    }

    @Test
    public void failedMessageIsSentAgainByTheWorkers() throws Exception {
        ChatServer server = Screen.server();
        // Ayşe is registered with a public key, Bora with an empty one.
        server.state().addUser("ayse.resend@example.com", "tok-ayse", "Ayşe", "+905550000031", "PUB-AYSE");
        // Bora has no key yet, so the server refuses the first send (status 45).
        server.state().addUser("bora.resend@example.com", "tok-bora", "Bora", "+905550000032", "");
        Application app = RuntimeEnvironment.getApplication();
        UserAccount me = new UserAccount("ayse.resend@example.com");
        me.setFirstName("client-1");
        me.setLastName("tok-ayse");
        me.setPassword("db-key");
        // Starting ChatManager signs the app in as Ayşe for the send below.
        ChatManager.start(app, me);

        UserAccount bora = new UserAccount("bora.resend@example.com", "Bora");
        // The listener runs later, so the failed message is held in an AtomicReference;
        // compareAndSet keeps only the first error.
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
        // An error callback must have fired; its message is the one that gets queued again.
        assertNotNull(stored.get());
        // The refused send left nothing in Bora's inbox.
        assertEquals(0, server.state().inbox(bora.getEmail()).size());
        // Bora's key is on the server now.
        server.state().addUser("bora.resend@example.com", "tok-bora", "Bora", "+905550000032", "PUB-BORA");

        // The device is online (a validated Wi-Fi network), which the resend waits for.
        networkUp(app);

        // The queue gets the exact Message object that the listener received.
        ChatActions.getInstance().addFailedMessage(stored.get());
        // Runs up to five idle rounds and stops early once the inbox has something, since the key
        // fetch and the resend may need separate rounds.
        for (int i = 0; i < 5 && server.state().inbox(bora.getEmail()).isEmpty(); i++) {
            Screen.idle();
        }

        List<JSONObject> inbox = server.state().inbox(bora.getEmail());
        // Exactly one copy arrives.
        assertEquals(1, inbox.size());
        // The resend keeps the original id, so this is the stored message and not a new one.
        assertEquals(stored.get().getId(), inbox.get(0).getString("mid"));
    }

    /** "me" signed in, the peer a saved contact known to the server. */
    private UserAccount signIn(String me, String peer) throws Exception {
        myKeys = Crypto.ecdh.generate();
        peerKeys = Crypto.ecdh.generate();
        // Phone numbers come from the address hash. For a hash of -1234567890, the remainder by
        // 10000000 is -4567890, its absolute value is 4567890, and the number is 905554567890. The
        // remainder is always smaller than 10000000 in size, so Math.abs cannot overflow.
        Screen.server().state().addUser(me, "tok-" + me, "Ben", "90555" + Math.abs(me.hashCode() % 10000000), myKeys[0]);
        Screen.server().state().addUser(peer, "tok-" + peer, "Mehmet", "90544" + Math.abs(peer.hashCode() % 10000000), peerKeys[0]);
        // Signs the app in with the generated key pair whose public half the server holds.
        Screen.signIn(me, "tok-" + me, myKeys);
        UserAccount contact = new UserAccount(peer, "Mehmet");
        contact.setEmail(peer);
        // The peer is saved as a contact before any chat or call screen opens.
        ChatManager.getInstance().getMessageSender().saveContact(contact);
        return contact;
    }

    /** The network goes down: every connection this device opens is refused. */
    private static void networkDown() throws IOException {
        // Port 0 makes the system pick a free port, and the socket is closed at once, so nothing
        // listens there and every proxied connection is refused.
        int nobody;
        try (ServerSocket socket = new ServerSocket(0)) {
            nobody = socket.getLocalPort();
        }
        final Proxy unreachable = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", nobody));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Every URI, whatever its host, gets this single dead proxy, so there is no other
                // route.
                return Collections.singletonList(unreachable);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /** The network comes back (a validated Wi-Fi), told to the app as the system does. */
    private static void networkUp(Application app) {
        // The direct selector comes back first, so any work started by the notices below can
        // connect.
        ProxySelector.setDefault(DIRECT);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        // The capabilities describe a validated Wi-Fi network with internet access.
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The shadow stores these capabilities for the active network, so later queries see them.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        // Each registered callback is called directly, as the system would call it on a change.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), wifi);
        }
        // The older CONNECTIVITY_ACTION broadcast is also sent, for receivers registered for it;
        // the delete test checks that NetworkReceiver logged it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The peer's events on the server once the queued work has run. */
    private List<JSONObject> peerInboxAfterWork(String peer, int expected) throws Exception {
        // Idles up to ten rounds until the inbox holds the expected number of events, then returns
        // whatever is there.
        for (int i = 0; i < 10 && Screen.server().state().inbox(peer).size() < expected; i++) {
            Screen.idle();
        }
        return Screen.server().state().inbox(peer);
    }

    @Test
    public void deleteForEveryoneMadeOfflineReachesThePeerOnceOnline() throws Exception {
        signIn("ayse.w1@example.com", "mehmet.w1@example.com");
        // The chat is opened with the peer as recipient and the channel type as extras.
        Intent open = new Intent(app, MessageListActivity.class).putExtra("BUNDLE_RECIPIENT", new UserAccount("mehmet.w1@example.com", "Mehmet"))
                .putExtra("BUNDLE_CHANNEL_TYPE", "direct");
        MessageListActivity chat = Robolectric.buildActivity(MessageListActivity.class, open).setup().get();
        ((EditText) chat.findViewById(R.id.message_input)).setText("Yanlış mesaj");
        // This send happens online and reaches the peer.
        chat.findViewById(R.id.send_button).performClick();
        Screen.idle();
        // The id of that first event is kept so it can be matched against the later delete.
        String mid = Screen.server().state().inbox("mehmet.w1@example.com").get(0).getString("mid");

        // Connections are refused only from here on.
        networkDown();
        RecyclerView list = chat.findViewById(R.id.recycler_view_messages);
        // Laid out so the list has rows; the last row is the message just sent.
        LoggedIn.layout(list);
        list.getChildAt(list.getChildCount() - 1).performLongClick();
        // The delete action is invoked on the action mode that the long press opened.
        chat.onStringAction("DELETE_ACTION", ((ChatAdapter) list.getAdapter()).getActionMode());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        Screen.idle();
        // While offline, the delete did not reach the server; only the first message is there.
        assertEquals(1, Screen.server().state().inbox("mehmet.w1@example.com").size());

        networkUp(app);
        List<JSONObject> inbox = peerInboxAfterWork("mehmet.w1@example.com", 2);
        assertEquals(2, inbox.size());
        // The second event is the delete.
        assertEquals("delete_message", inbox.get(1).getString("type"));
        // Its mid contains the first message's id; the mid also serves as the failure message.
        assertTrue(inbox.get(1).getString("mid"), inbox.get(1).getString("mid").contains(mid));
        boolean told = false;
        // Any NetworkReceiver log line ending in Network counts as the broadcast having arrived.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(NetworkReceiver.class.getName())) told |= item.msg.endsWith("Network");
        assertTrue("the connectivity broadcast reached NetworkReceiver", told);
    }

    @Test
    public void callInvitationMadeOfflineReachesThePeerOnceOnline() throws Exception {
        UserAccount peer = signIn("ayse.w2@example.com", "mehmet.w2@example.com");
        // The network goes down before the call screen opens, so its invitation send fails.
        networkDown();
        Intent call = new Intent(app, OutgoingInvitationActivity.class).putExtra("BUNDLE_RECIPIENT", peer).putExtra("roomName", "room-w2")
                .putExtra("callType", "audio").putExtra("channelType", "direct");
        Robolectric.buildActivity(OutgoingInvitationActivity.class, call).setup();
        Screen.idle();
        // Nothing reached the peer while the device was offline.
        assertEquals(0, Screen.server().state().inbox("mehmet.w2@example.com").size());

        networkUp(app);
        List<JSONObject> inbox = peerInboxAfterWork("mehmet.w2@example.com", 1);
        assertEquals(1, inbox.size());
        // The peer's device opens it as an invitation to the same room.
        JSONObject body = new JSONObject(Crypto.ecdh.decrypt(peerKeys[1], myKeys[0], inbox.get(0).getString("data")));
        JSONObject invitation = new JSONObject(body.getString("message"));
        // callstatus and roomname must describe an invitation to room-w2, the roomName extra given
        // above.
        assertEquals("call_invitation", invitation.getString("callstatus"));
        assertEquals("room-w2", invitation.getString("roomname"));
    }
}
