/*
 * Each test signs in one account with fresh key pairs and registers its push token at the server.
 * It then plays the peer by posting the same forms the peer's app would send, delivers the
 * resulting pushes with FirebaseMessaging.deliverPending and checks what this device stored,
 * listed and notified. Bodies are encrypted with the peer's private half and my registered public
 * half. signIn must run before post, textFromPeer or any encryption, since they rely on the key
 * fields and accounts it sets up. The app and notification manager fields are shared by every
 * helper.
 */
package com.melvarex.dev.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.FirebaseMessaging;
import com.melvarex.dev.AppContext;
import com.melvarex.dev.R;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.melvarex.dev.ui.messages.activities.MessageListActivity;
import com.melvarex.dev.ui.settings.AppSettingsActivity;
import com.melvarex.dev.ui.tabs.YildizTabActivity;
import com.melvarex.dev.ui.users.activities.ProfileActivity;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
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

/**
 * A message from another user reaches this device as a push, is stored, listed and notified; read ticks come back the
 * same way. Other pushes: news, a muted chat, a chat's own tone, mark read from the notification, typing.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveMessageTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * Set by signIn from Crypto.ecdh.generate. Index 0 is the half registered with the server
     * through addUser; index 1 is used with the other side's index 0 to encrypt a body.
     */
    private String[] myKeys;
    private String[] peerKeys;

    /** Signs in "me" as the app keeps a session (user, DB key pair, push token at the server); the peer is only known to the server. */
    private User signIn(String me, String peer) throws Exception {
        myKeys = Crypto.ecdh.generate();
        peerKeys = Crypto.ecdh.generate();
        // The phone number comes from the email's hash, so accounts get different numbers unless
        // two hashes collide. Math.abs makes the remainder non-negative: a hashCode of -123456789
        // gives -3456789, then 3456789, so the number is 905553456789.
        Screen.server().state().addUser(me, "tok-" + me, "Ben", "90555" + Math.abs(me.hashCode() % 10000000), myKeys[0]);
        Screen.server().state().addUser(peer, "tok-" + peer, "Mehmet", "90544" + Math.abs(peer.hashCode() % 10000000), peerKeys[0]);
        User user = Screen.signIn(me, "tok-" + me, myKeys);
        // The token is posted with task iosupdate under fbtoken, so later sends addressed to this
        // account come back through deliverPending.
        String pushToken = FirebaseMessaging.getInstance().getToken().getResult();
        post(me, "iosupdate", "fbtoken", pushToken);
        return user;
    }

    /**
     * Builds the form every request here sends: the task, the sender as eposta, an empty clientid
     * and the token that addUser gave that email. The extra fields are then read as name/value
     * pairs, so ("to", x, "mid", y) adds to=x and mid=y. An odd count throws
     * ArrayIndexOutOfBoundsException at the last name. Returns the server's reply.
     */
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
        // The plaintext body as the peer's app builds it. Its mid and date match the outer form
        // fields, and hash is empty.
        JSONObject body = new JSONObject().put("mid", "r1-m1").put("to", "ayse.r1@example.com").put("from", "mehmet.r1@example.com")
                .put("message", "Merhaba Ayşe").put("messagetype", "text").put("hash", "").put("date", 1765800000000L).put("rand", "5a");
        // The server gets the body only as encrypted data; to, type, mid and date go as plain form
        // fields beside it.
        post("mehmet.r1@example.com", "send_message", "to", "ayse.r1@example.com", "type", "text", "mid", "r1-m1",
                "date", "1765800000000", "data", Crypto.ecdh.encrypt(peerKeys[1], myKeys[0], body.toString()));

        // Exactly one push is waiting, the message itself; a different count fails here before
        // anything is read.
        assertEquals(1, FirebaseMessaging.deliverPending(app));
        Screen.idle();

        // Opens the SQLCipher database with the passphrase db-key to read what the push handler
        // stored.
        SQLiteDatabase db = ChatDatabase.getInstance(app).getWritableDatabase("db-key");
        Message stored = ChatDatabase.getInstance(app).getMessageByMid(db, "r1-m1");
        assertNotNull(stored);
        // The stored text is read back through getMimeType, and the decrypted message text is
        // expected there.
        assertEquals("Merhaba Ayşe", stored.getMimeType());
        assertEquals("mehmet.r1@example.com", stored.getSender());
        assertEquals("Merhaba Ayşe", ChatDatabase.getInstance(app).getConversation(db, "mehmet.r1@example.com").getLastMessageText());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // One notification in all for the one pushed message.
        assertEquals(1, Shadows.shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void peerReadingMyMessageTurnsItsTickToRead() throws Exception {
        signIn("ayse.r2@example.com", "mehmet.r2@example.com");
        // The peer as the send path takes it: its email set as the address, and its public half
        // (index 0) as the alias.
        User peer = new UserAccount("mehmet.r2@example.com");
        peer.setEmailAddress("mehmet.r2@example.com");
        peer.setAlias(peerKeys[0]);
        // A one-element array lets the anonymous listener hand the message back. Only
        // onMessageDelivered fills it, so it stays null if sending failed.
        final Message[] sent = new Message[1];
        ChatManager.getInstance().sendTextMessage(peer, "direct", "text", "Selam Mehmet", new HashMap<String, Object>(), new MessageListener() {
            public void onMessageError(Message message, ChatException e) { }
            public void onMessageDelivered(Message message, ChatException e) { sent[0] = message; }
            public void onMessageRead(Message message, ChatException e) { }
        });
        Screen.idle();
        assertNotNull("the server took the message", sent[0]);
        SQLiteDatabase db0 = ChatDatabase.getInstance(app).getWritableDatabase("db-key");
        // The stored copy under the delivered message's id has status 100 right after sending.
        assertEquals("kept and marked sent", 100L, (long) ChatDatabase.getInstance(app).getMessageByMid(db0, sent[0].getId()).getStatus());

        // The peer reports reads as a JSON array of mids, built here by hand; an id abc gives
        // ["abc"].
        post("mehmet.r2@example.com", "message_read", "to", "ayse.r2@example.com", "mid", "[\"" + sent[0].getId() + "\"]");
        FirebaseMessaging.deliverPending(app);
        Screen.idle();

        SQLiteDatabase db = ChatDatabase.getInstance(app).getWritableDatabase("db-key");
        // After the message_read push, the conversation record carries status 300.
        assertEquals(300L, (long) ChatDatabase.getInstance(app).getConversation(db, "mehmet.r2@example.com").getStatus());
    }

    /** The peer's device sends me a text, and the push reaches this device. */
    private Notification textFromPeer(String peer, String me, String mid) throws Exception {
        JSONObject body = new JSONObject().put("mid", mid).put("to", me).put("from", peer).put("message", "Merhaba")
                .put("messagetype", "text").put("hash", "").put("date", System.currentTimeMillis()).put("rand", "5a");
        post(peer, "send_message", "to", me, "type", "text", "mid", mid, "date", String.valueOf(System.currentTimeMillis()),
                "data", Crypto.ecdh.encrypt(peerKeys[1], myKeys[0], body.toString()));
        // Asserts exactly one pending push, so this helper must not be called while other pushes
        // are still undelivered.
        assertEquals(1, FirebaseMessaging.deliverPending(app));
        Screen.idle();
        // A direct chat's notification is looked up under the id equal to the peer email's
        // hashCode.
        Notification shown = Shadows.shadowOf(notifications).getNotification(peer.hashCode());
        assertNotNull("notified", shown);
        return shown;
    }

    private ProfileActivity openProfile(String peer) {
        // The profile is opened by recipient id with the direct channel type; the mute and tone
        // tests click its buttons.
        Intent intent = new Intent(app, ProfileActivity.class).putExtra("BUNDLE_RECIPIENT_ID", peer).putExtra("BUNDLE_CHANNEL_TYPE", "direct");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        Screen.idle();
        return profile;
    }

    @Test
    public void newsPushShowsAndOpensTheNewsPageOfItsItem() throws Exception {
        signIn("ayse.p1@example.com", "desk.p1@example.com");
        // Only newsid and breaking are sent, so the title asserted below is not part of this
        // request.
        post("desk.p1@example.com", "news", "newsid", "2", "breaking", "1");
        assertEquals(1, FirebaseMessaging.deliverPending(app));

        Notification news = Shadows.shadowOf(notifications).getAllNotifications().get(0);
        // With breaking=1, the notification is expected on the breaking-news channel.
        assertEquals(AppContext.breakingNewsChannelId, news.getChannelId());
        assertEquals("İstanbul'da hafta sonu yağış bekleniyor", news.extras.getString(Notification.EXTRA_TITLE));
        // The notification's content intent is taken out of its PendingIntent and given straight
        // to the tab activity, as a tap would.
        Intent open = Shadows.shadowOf(news.contentIntent).getSavedIntent();
        YildizTabActivity main = Robolectric.buildActivity(YildizTabActivity.class, open).setup().get();
        Screen.idle();
        String url = ((WebView) main.findViewById(R.id.webView)).getUrl();
        // The web view must load the notification page URL for newsid=2; on failure the message
        // shows the actual URL.
        assertTrue(url, url.startsWith(Config.getNotificationPageUrl()) && url.contains("newsid=2"));
    }

    @Test
    public void messageToAMutedChatMakesNoSound() throws Exception {
        signIn("ayse.p2@example.com", "mehmet.p2@example.com");
        // Muting goes through the profile's dialog: its checkbox is ticked first, then the
        // positive button confirms.
        openProfile("mehmet.p2@example.com").findViewById(R.id.profile_mute).performClick();
        Screen.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();

        Notification shown = textFromPeer("mehmet.p2@example.com", "ayse.p2@example.com", "p2-m1");
        NotificationChannel channel = notifications.getNotificationChannel(shown.getChannelId());
        // A muted chat's channel must be at IMPORTANCE_LOW or lower, a level at which Android
        // plays no sound.
        assertTrue(channel.getId(), channel.getImportance() <= NotificationManager.IMPORTANCE_LOW);
    }

    @Test
    public void messageToAChatWithAChosenToneUsesThatTone() throws Exception {
        signIn("ayse.p3@example.com", "mehmet.p3@example.com");
        openProfile("mehmet.p3@example.com").findViewById(R.id.profile_tune).performClick();
        Screen.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();

        Notification shown = textFromPeer("mehmet.p3@example.com", "ayse.p3@example.com", "p3-m1");
        // Android fixes a channel's sound when the channel is created, so a per-chat tone shows up
        // as the sound of the channel the notification was posted on.
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/raw/new_sound"),
                notifications.getNotificationChannel(shown.getChannelId()).getSound());
    }

    /** Ayarlar → Bildirimler: "Cihaz" notifies on the direct and group channels (the device's sound), "Uygulama" on the app's tone. */
    @Test
    public void notificationSoundSettingPicksTheMessageChannel() throws Exception {
        signIn("ayse.p6@example.com", "mehmet.p6@example.com");
        // The group's own key pair. Its public half is registered for the third member and sent as
        // the group key; its private half travels inside the addmember body.
        String[] groupKeys = Crypto.ecdh.generate();
        Screen.server().state().addUser("zeynep.p6@example.com", "tok-zeynep.p6@example.com", "Zeynep", "905551230006", groupKeys[0]);
        // create_group2 takes the members as a JSON array of emails.
        post("mehmet.p6@example.com", "create_group2", "to", "[\"ayse.p6@example.com\",\"zeynep.p6@example.com\"]", "groupid", "p6group", "topic", "Proje", "public_key", groupKeys[0]);
        // The addmember body gives this device the group's id, title, creator and both key halves,
        // and it is encrypted to me like a direct message.
        JSONObject added = new JSONObject().put("mid", "p6-a").put("to", "ayse.p6@example.com").put("from", "mehmet.p6@example.com")
                .put("message", "ayse.p6@example.com").put("messagetype", "addmember").put("hash", "").put("date", "1765800000000").put("gid", "p6group")
                .put("gpublic_key", groupKeys[0]).put("gprivate_key", groupKeys[1]).put("gtitle", "Proje")
                .put("gcreate_user", "mehmet.p6@example.com").put("gcreate_time", "1765800000000");
        post("mehmet.p6@example.com", "send_message", "to", "ayse.p6@example.com", "type", "addmember", "mid", "p6-a", "date", "1765800000000",
                "data", Crypto.ecdh.encrypt(peerKeys[1], myKeys[0], added.toString()));
        // Delivers whatever the group creation and addmember produced; no count is asserted here.
        FirebaseMessaging.deliverPending(app);
        Screen.idle();
        // Settings open only after the join, so the group exists before the sound switch is
        // toggled.
        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        SwitchMaterial sound = settings.findViewById(R.id.settings_notification_switch);

        // The first click switches the setting to "Cihaz"; direct and group messages must then use
        // their own channels.
        sound.performClick();
        assertTrue(Screen.describe(settings).contains("#settings_notification_text \"Cihaz\""));
        assertEquals(AppContext.directMessageChannelId, textFromPeer("mehmet.p6@example.com", "ayse.p6@example.com", "p6-m1").getChannelId());
        JSONObject text = new JSONObject().put("mid", "p6-g1").put("to", "ayse.p6@example.com").put("from", "mehmet.p6@example.com")
                .put("message", "Toplantı 10'da").put("messagetype", "text").put("hash", "").put("date", System.currentTimeMillis()).put("gid", "p6group");
        // A group text is addressed to the group id and encrypted to the group's public half
        // rather than mine.
        post("mehmet.p6@example.com", "send_message", "to", "p6group", "type", "text", "mid", "p6-g1", "date", String.valueOf(System.currentTimeMillis()),
                "data", Crypto.ecdh.encrypt(peerKeys[1], groupKeys[0], text.toString()));
        assertEquals(1, FirebaseMessaging.deliverPending(app));
        Screen.idle();
        // The group notification is found under the group id's hashCode, just as a direct one is
        // found under the sender email's hashCode.
        assertEquals(AppContext.groupMessageChannelId, Shadows.shadowOf(notifications).getNotification("p6group".hashCode()).getChannelId());

        // A second click flips the setting back to "Uygulama", and a direct message then goes to
        // the default ringtone channel.
        sound.performClick();
        assertTrue(Screen.describe(settings).contains("#settings_notification_text \"Uygulama\""));
        assertEquals(AppContext.defaultRingtoneChannelId, textFromPeer("mehmet.p6@example.com", "ayse.p6@example.com", "p6-m2").getChannelId());
    }

    @Test
    public void markReadFromTheNotificationTellsTheSender() throws Exception {
        signIn("ayse.p4@example.com", "mehmet.p4@example.com");
        Notification shown = textFromPeer("mehmet.p4@example.com", "ayse.p4@example.com", "p4-m1");
        // Fires only the action titled with the mark-read label and leaves any other action alone.
        for (Notification.Action action : shown.actions) {
            if (action.title.toString().equals("Okundu olarak işaretle")) action.actionIntent.send();
        }
        Screen.idle();

        // What the peer's device gets to turn its tick to read.
        List<JSONObject> peerInbox = Screen.server().state().inbox("mehmet.p4@example.com");
        // The newest event in the peer's inbox must be the read report. Its mid is checked by
        // containment because it holds the ids as a JSON array.
        JSONObject read = peerInbox.get(peerInbox.size() - 1);
        assertEquals("message_read", read.getString("task"));
        assertTrue(read.toString(), read.getString("mid").contains("p4-m1"));
    }

    @Test
    public void peerTypingShowsInTheOpenChat() throws Exception {
        signIn("ayse.p5@example.com", "mehmet.p5@example.com");
        // The open chat takes the recipient as a serialized UserAccount plus the direct channel
        // type.
        Intent intent = new Intent(app, MessageListActivity.class).putExtra("BUNDLE_RECIPIENT", new UserAccount("mehmet.p5@example.com", "Mehmet"))
                .putExtra("BUNDLE_CHANNEL_TYPE", "direct");
        MessageListActivity chat = Robolectric.buildActivity(MessageListActivity.class, intent).setup().get();
        Screen.idle();

        post("mehmet.p5@example.com", "writing", "to", "ayse.p5@example.com");
        assertEquals(1, FirebaseMessaging.deliverPending(app));
        // No Screen.idle runs between delivery and this check, so the subtitle must already change
        // during deliverPending.
        assertEquals("yazıyor…", String.valueOf(chat.getSupportActionBar().getSubtitle()));
    }
}
