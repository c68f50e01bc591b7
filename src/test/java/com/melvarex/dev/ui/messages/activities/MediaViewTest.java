/*
 * Writes two received messages straight into the encrypted database: a 4x4 PNG photo and an
 * eight-byte array headed like an MP4 file. It then opens the image details screen on the photo
 * and checks that the pager holds both media items. Clicking play on the video page must start the
 * video player for that message. signIn starts the chat manager with the same key it then uses to
 * open the writable database, so the rows received() adds are the ones the activity loads.
 */
package com.melvarex.dev.ui.messages.activities;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.viewpager2.widget.ViewPager2;

import com.melvarex.dev.R;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;

import app.chat.ChatDatabase;
import app.chat.ChatManager;
import app.chat.Message;
import app.chat.Screen;
import app.chat.User;
import app.chat.UserAccount;

/** The photos and videos of a chat, opened on the tapped photo; a video page starts the player. */
@RunWith(RobolectricTestRunner.class)
public class MediaViewTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The user and the returned database handle use the same key, "db-key", so the messages
     * written through the handle sit in the database that ChatManager was started with.
     */
    private SQLiteDatabase signIn(String me) {
        User user = new UserAccount(me);
        user.setPassword("db-key");
        user.setToken("tok");
        ChatManager.start(app, user);
        return ChatDatabase.getInstance(app).getWritableDatabase("db-key");
    }

    private Message received(SQLiteDatabase db, String id, String type, byte[] file, String name) {
        Message m = new Message();
        m.setId(id);
        m.setSender("mehmet.mv@example.com");
        m.setRecipient("ayse.mv@example.com");
        m.setSize(0);
        m.setType(type);
        m.setMimeType("");
        m.setTimestamp(System.currentTimeMillis());
        m.setChannelType("direct");
        m.setThumbnail(file);
        m.setCaption("");
        m.setUrl(name);
        // The file's byte count goes to setDuration; for the video header below that is 8, for the
        // photo the length of the compressed PNG.
        m.setDuration((long) file.length);
        m.setRetryCount(1);
        ChatDatabase.getInstance(app).addMessage(db, m);
        return m;
    }

    @Test
    public void photosAndVideosOfTheChatArePagedAndAVideoPlays() {
        SQLiteDatabase db = signIn("ayse.mv@example.com");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        received(db, "mv-photo", "image", png.toByteArray(), "foto.png");
        received(db, "mv-video", "video", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}, "video.mp4");

        Intent intent = new Intent(app, ImageDetailsActivity.class);
        intent.putExtra("BUNDLE_MESSAGE_ID", "mv-photo");
        intent.putExtra("BUNDLE_RECIPIENT_ID", "mehmet.mv@example.com");
        ImageDetailsActivity details = Robolectric.buildActivity(ImageDetailsActivity.class, intent).setup().get();
        Screen.idle();
        ViewPager2 pager = details.findViewById(R.id.image_details_view_pager);
        assertEquals(2, pager.getAdapter().getItemCount());

        // 1 minus the current page switches to the other page, whichever opened first: from 0 it
        // goes to 1, from 1 back to 0. Smooth scrolling is off so the switch is immediate before
        // the play button is looked up.
        pager.setCurrentItem(1 - pager.getCurrentItem(), false);
        Screen.idle();
        details.findViewById(R.id.play_video_button).performClick();
        // getNextStartedActivity returns the intent the click started, or null if none was
        // started, in which case the next line throws.
        Intent player = Shadows.shadowOf(details).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("mv-video", player.getStringExtra("BUNDLE_MESSAGE_ID"));
    }
}
