/*
 * Opens message screens from the intents they are started with: the starred list, message info for
 * a direct and a group message, and a received contact. Most tests write rows straight into the
 * encrypted database after ChatManager.start with "db-key". The group info test instead runs
 * through the server from Screen.server(), creating a group and replaying the other members'
 * requests with post. Each screen is built with Robolectric, idled once in open, and checked
 * through Screen.describe text or specific views.
 */
package com.melvarex.dev.ui.messages.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;
import com.melvarex.dev.ui.tabs.LoggedIn;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.chat.ChatAdapter;
import app.chat.ChatDatabase;
import app.chat.ChatGroup;
import app.chat.ChatManager;
import app.chat.Config;
import app.chat.ContactParser;
import app.chat.Crypto;
import app.chat.JsonPostTask;
import app.chat.Message;
import app.chat.Peer;
import app.chat.Screen;
import app.chat.User;
import app.chat.UserAccount;
import app.chat.VCardParser;

/** Starred messages, message info (direct and group) and a received contact, each opened as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class MessageScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Nothing is registered on the server here. The returned handle is opened with the same
     * "db-key" the user carries, so rows written through it are the ones the screens load.
     */
    private SQLiteDatabase signIn(String me) {
        User user = new UserAccount(me);
        user.setEmailAddress(me);
        user.setPassword("db-key");
        user.setFirstName("");
        user.setLastName("tok-" + me);
        ChatManager.start(app, user);
        SQLiteDatabase db = ChatDatabase.getInstance(app).getWritableDatabase("db-key");
        return db;
    }

    /** A text I sent to the peer, stored as sending stores it (message row and its receipt row). */
    private Message sent(SQLiteDatabase db, String id, String me, String peer, String text) {
        Message m = new Message();
        m.setId(id);
        m.setSender(me);
        m.setRecipient(peer);
        m.setSize(1);
        m.setType("text");
        m.setMimeType(text);
        m.setTimestamp(System.currentTimeMillis());
        m.setFileName("");
        m.setThumbnailUrl("");
        m.setChannelType("direct");
        ChatDatabase.getInstance(app).addMessage(db, m);
        ChatDatabase.getInstance(app).addMessageStatus(db, m, "direct");
        return m;
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        // open idles once after setup so work started during creation is done before the test
        // reads the screen.
        Screen.idle();
        return activity;
    }

    @Test
    public void starredMessageIsListed() {
        SQLiteDatabase db = signIn("ayse.s1@example.com");
        sent(db, "s1-m1", "ayse.s1@example.com", "mehmet.s1@example.com", "Yıldızlı not");
        sent(db, "s1-m2", "ayse.s1@example.com", "mehmet.s1@example.com", "Sıradan mesaj");
        // Only s1-m1 gets the starred flag 1, so the screen must show its text and not the other
        // one's.
        ChatDatabase.getInstance(app).updateStarred(db, "s1-m1", 1);

        StarredMessageActivity starred = open(StarredMessageActivity.class, new Intent(app, StarredMessageActivity.class));
        String screen = Screen.describe(starred);
        assertTrue(screen, screen.contains("Yıldızlı not"));
        assertFalse(screen, screen.contains("Sıradan mesaj"));

        // A tap on the row opens its chat with that message highlighted.
        RecyclerView list = starred.findViewById(R.id.starred_activity_recycler_view);
        // The first child is the single starred row; its click starts the chat through the
        // application, read back from the application's shadow.
        list.getChildAt(0).performClick();
        MessageListActivity chat = Robolectric.buildActivity(MessageListActivity.class, Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        View row = Peer.row(chat, "s1-m1");
        assertNotNull("highlighted", row.getBackground());
        assertEquals(R.drawable.background_selected_blue, Shadows.shadowOf(row.getBackground()).getCreatedFromResId());
    }

    @Test
    public void directMessageInfoShowsDeliveredAndReadTimes() {
        SQLiteDatabase db = signIn("ayse.s2@example.com");
        sent(db, "s2-m1", "ayse.s2@example.com", "mehmet.s2@example.com", "Okundu mu?");
        // Only the delivered time is set, so the receipt time must be non-empty while the seen
        // time stays an empty string.
        ChatDatabase.getInstance(app).updateStatusD2(db, "s2-m1", String.valueOf(System.currentTimeMillis()));

        Intent intent = new Intent(app, MessageInfoActivity.class);
        intent.putExtra("mid", "s2-m1");
        intent.putExtra("channelType", "direct");
        intent.putExtra("BUNDLE_RECIPIENT", new UserAccount("mehmet.s2@example.com", "Mehmet"));
        MessageInfoActivity info = open(MessageInfoActivity.class, intent);
        assertFalse("delivered time shown", ((TextView) info.findViewById(R.id.text_time_receipt)).getText().toString().isEmpty());
        assertEquals("not read yet", "", ((TextView) info.findViewById(R.id.text_time_seen)).getText().toString());
    }

    @Test
    public void groupMessageInfoNamesWhoReadAndWhoGotIt() throws Exception {
        String me = "ayse.s4@example.com", mehmet = "mehmet.s4@example.com", zeynep = "zeynep.s4@example.com";
        String[] myKeys = Crypto.ecdh.generate();
        Screen.server().state().addUser(me, "tok-" + me, "Ayşe", "905554400001", myKeys[0]);
        Screen.server().state().addUser(mehmet, "tok-" + mehmet, "Mehmet", "905554400002", Crypto.ecdh.generate()[0]);
        Screen.server().state().addUser(zeynep, "tok-" + zeynep, "Zeynep", "905554400003", Crypto.ecdh.generate()[0]);
        Screen.signIn(me, "tok-" + me, myKeys);
        Map<String, String> members = new HashMap<>();
        for (String[] contact : new String[][]{{mehmet, "Mehmet"}, {zeynep, "Zeynep"}}) {
            User user = new UserAccount(contact[0]);
            user.setContactName(contact[1]);
            user.setDisplayName(contact[1]);
            // Each member is saved as a contact under the name later looked for on the info screen
            // and put into members with the value "member".
            ChatManager.getInstance().getMessageSender().saveContact(user);
            members.put(contact[0], "member");
        }
        // A one-element array lets the callback hand back the created group, since a lambda can
        // only capture effectively final locals. group[0] is read only after the idle below.
        ChatGroup[] group = new ChatGroup[1];
        ChatManager.getInstance().getMessageFactory().createGroup(app, "Proje", members, "", (made, status) -> group[0] = made);
        Screen.idle();

        // I write to the group; Zeynep's phone fetches it, Mehmet reads it.
        Intent open = new Intent(app, MessageListActivity.class);
        open.putExtra("BUNDLE_RECIPIENT", new UserAccount(group[0].getGroupId(), "Proje"));
        open.putExtra("BUNDLE_CHANNEL_TYPE", "group");
        MessageListActivity chat = open(MessageListActivity.class, open);
        ((TextView) chat.findViewById(R.id.message_input)).setText("Toplantı yarın");
        chat.findViewById(R.id.send_button).performClick();
        Screen.idle();
        List<JSONObject> sent = Screen.server().state().inbox(mehmet);
        // The mid of the group text is taken from the last, newest entry in mehmet's inbox.
        String mid = sent.get(sent.size() - 1).getString("mid");
        // zeynep's get_messages and mehmet's message_read produce the two different receipts the
        // info screen counts.
        post(zeynep, "task", "get_messages");
        // The mid is sent as a JSON array string of one element, ["<mid>"], with is_group set to
        // 1.
        post(mehmet, "task", "message_read", "to", me, "mid", "[\"" + mid + "\"]", "is_group", "1");

        RecyclerView list = chat.findViewById(R.id.recycler_view_messages);
        Peer.row(chat, mid).performLongClick();
        chat.onStringAction("INFO_ACTION", ((ChatAdapter) list.getAdapter()).getActionMode());
        // Screen.follow(chat) returns the activity the info action started, checked below to be
        // MessageInfoActivity.
        Activity info = Screen.follow(chat);
        String screen = Screen.describe(info);
        assertTrue(screen, info instanceof MessageInfoActivity);
        assertTrue(screen, screen.contains("\"Mehmet\"") && screen.contains("\"Zeynep\""));
        // The expected counts follow the two requests above: one member read, one did not, and
        // num_teslim is 1.
        assertEquals("1", ((TextView) info.findViewById(R.id.num_okuyan)).getText().toString());
        assertEquals("1 kaldı", ((TextView) info.findViewById(R.id.num_okuyan_kalan)).getText().toString());
        assertEquals("1", ((TextView) info.findViewById(R.id.num_teslim)).getText().toString());
    }

    /** One request of another user's phone to the stand-in server. */
    private static void post(String user, String... fields) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("eposta", user);
        params.put("clientid", "");
        params.put("token", "tok-" + user);
        // fields are read as name, value pairs, so an odd count makes fields[i + 1] throw
        // ArrayIndexOutOfBoundsException. A pair named eposta, clientid or token replaces the
        // value put above.
        for (int i = 0; i < fields.length; i += 2) params.put(fields[i], fields[i + 1]);
        JsonPostTask.post(Config.getInstance().getLabel(), params);
    }

    @Test
    public void receivedContactIsShownWithItsNumber() {
        signIn("ayse.s3@example.com");
        // The vCard uses CRLF line ends; the parsed contacts are turned into the JSON passed as
        // the json extra.
        String json = ContactParser.contactsToJson(VCardParser.parseVCards(
                "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Zeynep Kaya\r\nN:Kaya;Zeynep;;;\r\nTEL;TYPE=CELL:+905321112233\r\nEND:VCARD\r\n"));
        Intent intent = new Intent(app, AddContactActivity.class);
        intent.putExtra("json", json);
        AddContactActivity contact = open(AddContactActivity.class, intent);
        String screen = Screen.describe(contact);
        assertTrue(screen, screen.contains("Zeynep Kaya"));
        assertTrue(screen, screen.contains("+905321112233"));

        // Thirty contacts, the first with a company: scrolled to the end, each reused row shows only its own contact.
        StringBuilder cards = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            // Contact i gets number +9053211122 followed by 10 + i, so contact 0 ends in 10 and
            // contact 29 in 39; only contact 0 gets an ORG line.
            cards.append("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Kişi ").append(i).append("\r\nN:Kişi;").append(i).append(";;;\r\n")
                    .append(i == 0 ? "ORG:Acme\r\n" : "").append("TEL;TYPE=CELL:+9053211122").append(10 + i).append("\r\nEND:VCARD\r\n");
        }
        intent.putExtra("json", ContactParser.contactsToJson(VCardParser.parseVCards(cards.toString())));
        RecyclerView list = open(AddContactActivity.class, intent).findViewById(R.id.recyclerView);
        LoggedIn.layout(list);
        // Layout runs before and after the large scroll, so the children read are the rows bound
        // at the end of the list.
        list.scrollBy(0, 100000);
        LoggedIn.layout(list);
        assertEquals("Kişi 29", ((TextView) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.full_name)).getText().toString());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Every visible row must hold one child in its container and an empty company name, so
            // no reused row still shows contact 0's company.
            assertEquals(1, ((ViewGroup) row.findViewById(R.id.container)).getChildCount());
            assertEquals("", ((TextView) row.findViewById(R.id.company_name)).getText().toString());
        }
    }
}
