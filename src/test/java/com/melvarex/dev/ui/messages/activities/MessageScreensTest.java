package com.melvarex.dev.ui.messages.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.melvarex.dev.R;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.chat.ChatDatabase;
import app.chat.ChatManager;
import app.chat.ContactParser;
import app.chat.Message;
import app.chat.Screen;
import app.chat.User;
import app.chat.UserAccount;
import app.chat.VCardParser;

/** J19 starred messages, J20 message info and J12 a received contact, each opened as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class MessageScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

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
        Screen.idle();
        return activity;
    }

    @Test
    public void starredMessageIsListed() {
        SQLiteDatabase db = signIn("ayse.s1@example.com");
        sent(db, "s1-m1", "ayse.s1@example.com", "mehmet.s1@example.com", "Yıldızlı not");
        sent(db, "s1-m2", "ayse.s1@example.com", "mehmet.s1@example.com", "Sıradan mesaj");
        ChatDatabase.getInstance(app).updateStarred(db, "s1-m1", 1);

        StarredMessageActivity starred = open(StarredMessageActivity.class, new Intent(app, StarredMessageActivity.class));
        String screen = Screen.describe(starred);
        assertTrue(screen, screen.contains("Yıldızlı not"));
        assertFalse(screen, screen.contains("Sıradan mesaj"));
    }

    @Test
    public void directMessageInfoShowsDeliveredAndReadTimes() {
        SQLiteDatabase db = signIn("ayse.s2@example.com");
        sent(db, "s2-m1", "ayse.s2@example.com", "mehmet.s2@example.com", "Okundu mu?");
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
    public void receivedContactIsShownWithItsNumber() {
        signIn("ayse.s3@example.com");
        String json = ContactParser.contactsToJson(VCardParser.parseVCards(
                "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Zeynep Kaya\r\nN:Kaya;Zeynep;;;\r\nTEL;TYPE=CELL:+905321112233\r\nEND:VCARD\r\n"));
        Intent intent = new Intent(app, AddContactActivity.class);
        intent.putExtra("json", json);
        AddContactActivity contact = open(AddContactActivity.class, intent);
        String screen = Screen.describe(contact);
        assertTrue(screen, screen.contains("Zeynep Kaya"));
        assertTrue(screen, screen.contains("+905321112233"));
    }
}
