/*
 * Walks from the chats tab to a contact's profile and on to its media browser. A Peer sends two
 * JPEG images, a docx body that begins with the zip signature, and a text file. After all four are
 * fetched and downloaded in the chat, the picture of the main screen's first conversation opens a
 * card, whose info button opens ProfileActivity. The profile must count four files and show the
 * caption rapor. View all must start MediaViewerActivity for the peer, and opening a document
 * there must give a content URI under cache whose stream is not empty.
 */
package com.melvarex.dev.ui.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import com.melvarex.dev.R;
import com.melvarex.dev.ui.media.MediaViewerActivity;
import com.melvarex.dev.ui.messages.activities.MessageListActivity;
import com.melvarex.dev.ui.users.activities.ProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.InputStream;

import app.chat.FileUtils;
import app.chat.MessageReceivedHandler;
import app.chat.Peer;
import app.chat.Screen;

/** A contact's profile, opened from the chats tab, shows the files of the chat in its strip; "view all" opens the media browser, whose documents open from the app's private cache. */
@RunWith(RobolectricTestRunner.class)
public class ProfileMediaTest {

    /**
     * The application context, used to fetch the messages and to read the opened document back.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void profileFromTheChatsTabShowsTheChatsFilesAndOpensViewAll() throws Exception {
        Peer peer = new Peer("ayse.pm@example.com", "mehmet.pm@example.com");
        peer.send("pm-photo1", "image", "", Peer.jpeg(40, Color.RED));
        peer.send("pm-photo2", "image", "", Peer.jpeg(40, Color.BLUE));
        peer.send("pm-doc", "docx", "rapor", new byte[]{'P', 'K', 3, 4, 1});
        peer.send("pm-txt", "txt", "notlar", "notlar".getBytes());
        // Pulls the four messages from the server into the app's store before the chat is opened.
        MessageReceivedHandler.fetchAllMessages(app, peer.me, null, null);
        Screen.idle();
        MessageListActivity chat = peer.openChat();
        // Image rows download through file_download_button_bg and document rows through
        // file_download_button; the clicks fetch the files before the profile is opened.
        for (String mid : new String[]{"pm-photo1", "pm-photo2"}) Peer.row(chat, mid).findViewById(R.id.file_download_button_bg).performClick();
        for (String mid : new String[]{"pm-doc", "pm-txt"}) Peer.row(chat, mid).findViewById(R.id.file_download_button).performClick();
        Screen.idle();

        YildizTabActivity main = Robolectric.buildActivity(YildizTabActivity.class).setup().get();
        Screen.idle();
        LoggedIn.layout(main.getWindow().getDecorView());
        ((RecyclerView) main.findViewById(R.id.conversations_list)).getChildAt(0).findViewById(R.id.recipient_picture).performClick();
        // Screen.follow gives back the activity that the click started.
        Activity card = Screen.follow(main);
        card.findViewById(R.id.btn_profile_info).performClick();
        Activity profile = Screen.follow(card);
        assertEquals(ProfileActivity.class, profile.getClass());
        LoggedIn.layout(profile.getWindow().getDecorView());
        String shown = Screen.describe(profile);
        // Prints the description so a failing check can be read in the test output.
        System.out.println(shown);
        // Four is the two photos plus the docx and the txt.
        assertTrue(shown.contains("#number_of_files \"4\""));
        // The docx was sent with the caption rapor, which the profile shows as its file name.
        assertTrue(shown.contains("#profile_media_file_name \"rapor\""));

        profile.findViewById(R.id.row_media_view_all).performClick();
        Intent viewAll = Shadows.shadowOf(profile).getNextStartedActivity();
        assertEquals(MediaViewerActivity.class.getName(), viewAll.getComponent().getClassName());
        // The media browser is given the peer's email as the recipient id.
        assertEquals("mehmet.pm@example.com", viewAll.getStringExtra("BUNDLE_RECIPIENT_ID"));

        // In the browser's documents tab, a document opens in a viewer app from the app's private cache.
        MediaViewerActivity browser = Robolectric.buildActivity(MediaViewerActivity.class, viewAll).setup().get();
        Screen.idle();
        ((TabLayout) browser.findViewById(R.id.media_tabs)).getTabAt(1).select();
        Screen.idle();
        LoggedIn.layout(browser.getWindow().getDecorView());
        // Only the first open button found in the window is clicked.
        browser.findViewById(R.id.files_fragment_open_file).performClick();
        Intent open = Shadows.shadowOf(browser).getNextStartedActivity();
        // The URI's first path segment names the cache root that the document is served from.
        assertEquals("cache", open.getData().getPathSegments().get(0));
        try (InputStream in = app.getContentResolver().openInputStream(open.getData())) {
            // Reading through the content resolver proves the URI resolves to a file that is not
            // empty.
            assertTrue(FileUtils.readAllBytes(in).length > 0);
        }
    }
}
