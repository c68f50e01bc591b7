/*
 * Registers two users on the test server, signs one in, and opens a direct chat with the other. It
 * then imitates the system saving a screenshot through MediaStore. The test expects exactly one
 * entry in the server's "screenshot" log, and that entry must name the open chat's recipient as
 * its conversation.
 */
package com.melvarex.dev.ui.messages.activities;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.melvarex.dev.ui.chat_groups.activities.GroupJobsTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.chat.Crypto;
import app.chat.Screen;
import app.chat.UserAccount;

/** A screenshot taken while a chat is open is reported to the server (task "screenshot") for that chat. */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotReportTest {

    @Test
    public void screenshotOfTheOpenChatIsReported() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each user is given a token, a display name, a phone number and the first element of a
        // freshly generated ECDH pair.
        Screen.server().state().addUser("ayse.s@example.com", "tok-s", "Ayşe", "905556660011", Crypto.ecdh.generate()[0]);
        Screen.server().state().addUser("mehmet.s@example.com", "tok-sm", "Mehmet", "905556660012", Crypto.ecdh.generate()[0]);
        GroupJobsTest.signIn(app, "ayse.s@example.com", "tok-s");
        // Read permission on external storage is granted before the chat activity is built, not
        // after.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent open = new Intent(app, MessageListActivity.class).putExtra("BUNDLE_RECIPIENT", new UserAccount("mehmet.s@example.com", "Mehmet"))
                .putExtra("BUNDLE_CHANNEL_TYPE", "direct");
        // The chat is set up and idled before the screenshot row exists, so the screen is already
        // open when the row appears.
        MessageListActivity chat = Robolectric.buildActivity(MessageListActivity.class, open).setup().get();
        Screen.idle();

        // The system saves a screenshot into MediaStore and announces the new row (Robolectric's
        // media provider stores it but leaves the announcement to the test).
        ContentValues row = new ContentValues();
        // The row carries a screenshot-style display name and a Screenshots relative path.
        row.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, "Screenshot_20240514-101500.png");
        row.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, "Pictures/Screenshots/");
        Uri saved = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        app.getContentResolver().notifyChange(saved, null);
        // Idling after the notification lets any report reach the server log before the log is
        // read.
        Screen.idle();

        List<JSONObject> reports = Screen.server().state().log("screenshot");
        // Exactly one report is expected, so a duplicate report would fail this count as surely as
        // a missing one.
        assertEquals(1, reports.size());
        // The conversation field holds the peer's email, the same address passed in
        // BUNDLE_RECIPIENT when the chat was opened.
        assertEquals("mehmet.s@example.com", reports.get(0).getString("conversation"));
    }
}
