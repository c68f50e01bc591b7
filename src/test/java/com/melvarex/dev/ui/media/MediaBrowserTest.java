/*
 * Opens MediaViewerActivity for one peer's chat and checks what it lists. A UserAccount with a
 * fixed database key is started through ChatManager. Two received messages, a text with a link and
 * a PDF, are written straight into the encrypted database. The viewer is opened with title,
 * recipient and pager position extras, and its described content must show both entries. Tapping
 * the link row's see-message view must open MessageListActivity at that message.
 */
package com.melvarex.dev.ui.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.melvarex.dev.R;
import com.melvarex.dev.ui.messages.activities.MessageListActivity;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import app.chat.ChatDatabase;
import app.chat.ChatManager;
import app.chat.Message;
import app.chat.Screen;
import app.chat.User;
import app.chat.UserAccount;

/** A chat's documents and links, opened from the profile as the app opens the media browser. */
@RunWith(RobolectricTestRunner.class)
public class MediaBrowserTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void documentsAndLinksOfTheChatAreListed() {
        User me = new UserAccount("ayse.mb@example.com");
        me.setPassword("db-key");
        me.setToken("tok");
        ChatManager.start(app, me);
        // The key given to setPassword opens the database, so these rows are the ones the viewer
        // reads.
        SQLiteDatabase db = ChatDatabase.getInstance(app).getWritableDatabase("db-key");
        ChatDatabase.getInstance(app).addMessage(db, received("mb-link", "text", "bak https://example.com/rapor", null));
        ChatDatabase.getInstance(app).addMessage(db, received("mb-pdf", "pdf", "", "rapor.pdf"));

        Intent intent = new Intent(app, MediaViewerActivity.class);
        intent.putExtra("title", "Mehmet");
        intent.putExtra("BUNDLE_RECIPIENT_ID", "mehmet.mb@example.com");
        // The viewer starts at pager position 1, and both entries are then looked for in the
        // description of what it shows.
        intent.putExtra("viewPagerPosition", 1);
        MediaViewerActivity viewer = Robolectric.buildActivity(MediaViewerActivity.class, intent).setup().get();
        Screen.idle();
        String shown = Screen.describe(viewer);
        System.out.println(shown);
        assertTrue(shown.contains("rapor.pdf"));
        assertTrue(shown.contains("bak https://example.com/rapor"));

        // BUNDLE_MESSAGE_ID must carry the link message's id, so the chat opens at that message.
        viewer.findViewById(R.id.row_link_see_message).performClick();
        Intent chat = Shadows.shadowOf(viewer).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("mb-link", chat.getStringExtra("BUNDLE_MESSAGE_ID"));
    }

    /**
     * Builds a message from the peer to the signed-in user with size 0 and the current time. The
     * given text is stored through setMimeType, and that is the text the viewer is asserted to
     * show. With a file name, the thumbnail gets fixed bytes, the name goes in as the url, and
     * duration, page count and retry count get fixed values. Without a file name, these stay
     * unset.
     */
    private static Message received(String id, String type, String text, String fileName) {
        Message m = new Message();
        m.setId(id);
        m.setSender("mehmet.mb@example.com");
        m.setRecipient("ayse.mb@example.com");
        m.setSize(0);
        m.setType(type);
        m.setMimeType(text);
        m.setTimestamp(System.currentTimeMillis());
        m.setChannelType("direct");
        if (fileName != null) {
            m.setThumbnail("%PDF-1.4".getBytes());
            m.setUrl(fileName);
            m.setDuration(8L);
            m.setPageCount(1);
            m.setRetryCount(1);
        }
        return m;
    }
}
