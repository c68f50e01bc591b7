/*
 * Checks how the app handles received files, using a helper peer that posts files to the server
 * the way a sending phone does. Messages are pulled with MessageReceivedHandler.fetchAllMessages,
 * and rows of the open chat are found through Peer.row. Screen.idle runs after each step so that
 * background work can return to the main looper before the test checks anything. The checks read
 * the bytes stored in ChatDatabase, which is opened with the same key that Screen.signIn used, and
 * the intents that the activities start.
 */
package app.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AlertDialog;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.melvarex.dev.R;
import com.melvarex.dev.ui.messages.activities.ImageDetailsActivity;
import com.melvarex.dev.ui.messages.activities.MessageListActivity;
import com.melvarex.dev.ui.messages.activities.VideoPlayerActivity;
import com.melvarex.dev.ui.settings.AppSettingsActivity;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.util.Random;

/**
 * Files that arrive as the app sends them (a forwarded_temp_message whose parts are kept
 * under a temp_ id) are fetched part by part from their row's button, decrypted, joined and kept
 * (a file received again reuses the stored one); then a document opens in a viewer app, a photo in
 * the image viewer and a video in the player.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadFileTest {

    /**
     * The Robolectric application is shared by every helper call in a test, so the database,
     * preferences and started-activity queue seen here are the ones the app writes to.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void receivedDocumentIsDownloadedFromItsRowAndOpened() throws Exception {
        Peer peer = new Peer("ayse.d1@example.com", "mehmet.d1@example.com");
        // The size forces more than one part: Peer.send cuts files at 262144 bytes, so (300000 +
        // 262143) / 262144 = 2 parts, one of 262144 bytes and one of 37856 bytes.
        byte[] docx = new byte[300000];
        // A fixed seed gives the same bytes on every run, so a failure can be repeated.
        new Random(7).nextBytes(docx);
        peer.send("d1-doc", "docx", "rapor", docx);
        // The same bytes arrive again under a second mid, so the second download can reuse the
        // copy stored for the first.
        peer.send("d1-again", "docx", "rapor", docx);
        MessageReceivedHandler.fetchAllMessages(app, peer.me, null, null);
        Screen.idle();

        MessageListActivity chat = peer.openChat();
        // Peer.row returns null when the row is off screen, so this click needs both rows to fit
        // on the laid-out list.
        Peer.row(chat, "d1-doc").findViewById(R.id.file_download_button).performClick();
        // The first download is let finish before the second click, so the second one can find its
        // bytes already stored.
        Screen.idle();
        Peer.row(chat, "d1-again").findViewById(R.id.file_download_button).performClick();
        Screen.idle();
        SQLiteDatabase db = ChatDatabase.getInstance(app).getWritableDatabase("db-key");
        // The stored bytes must equal the original only if both parts were decrypted and joined in
        // order.
        assertArrayEquals(docx, ChatDatabase.getInstance(app).getFileBytesByMid(db, "d1-doc"));

        Peer.row(chat, "d1-again").findViewById(R.id.cell_file).performClick();
        Intent open = Shadows.shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The opened Uri's first path segment shows where the viewer's copy was written.
        assertEquals("the opened copy is kept in the app's private cache", "cache", open.getData().getPathSegments().get(0));
        try (InputStream in = app.getContentResolver().openInputStream(open.getData())) {
            assertArrayEquals("the same file received again opens with the stored bytes", docx, FileUtils.readAllBytes(in));
        }
    }

    /**
     * A photo is stored and opened through the image viewer, and a video is stored and played. The
     * viewer pages through both of the chat's media items.
     */
    @Test
    public void receivedPhotoOpensInTheViewerAndAReceivedVideoPlays() throws Exception {
        Peer peer = new Peer("ayse.d2@example.com", "mehmet.d2@example.com");
        byte[] jpeg = Peer.jpeg(40, Color.BLACK);
        peer.send("d2-photo", "image", "", jpeg);
        // Twelve bytes fit in one part, since (12 + 262143) / 262144 = 1, and they begin like an
        // MP4 file so they can be handled as a video.
        peer.send("d2-video", "video", "tatil", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        MessageReceivedHandler.fetchAllMessages(app, peer.me, null, null);
        Screen.idle();

        MessageListActivity chat = peer.openChat();
        // Both downloads are started before a single idle, so the photo and the video are fetched
        // in the same round.
        Peer.row(chat, "d2-photo").findViewById(R.id.file_download_button_bg).performClick();
        Peer.row(chat, "d2-video").findViewById(R.id.file_download_button_bg).performClick();
        Screen.idle();
        Peer.row(chat, "d2-photo").findViewById(R.id.cell_image).performClick();
        Intent view = Shadows.shadowOf(chat).getNextStartedActivity();
        assertEquals("d2-photo", view.getStringExtra("BUNDLE_MESSAGE_ID"));
        ImageDetailsActivity viewer = Robolectric.buildActivity(ImageDetailsActivity.class, view).setup().get();
        Screen.idle();
        ViewPager2 pager = viewer.findViewById(R.id.image_details_view_pager);
        assertEquals("the chat's photo and video", 2, pager.getAdapter().getItemCount());
        Shadows.shadowOf(viewer).clickMenuItem(R.id.action_see_media_in_chat);
        // The intent is taken from the application's queue of started activities and built into a
        // new chat screen, where the highlighted row is checked.
        MessageListActivity shown = Robolectric.buildActivity(MessageListActivity.class, Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("Sohbette göster highlights the photo's row", R.drawable.background_selected_blue,
                Shadows.shadowOf(Peer.row(shown, "d2-photo").getBackground()).getCreatedFromResId());

        Peer.row(chat, "d2-video").findViewById(R.id.video_play_button).performClick();
        // The video's play button opens the media page first, not the player.
        ImageDetailsActivity videoPage = Robolectric.buildActivity(ImageDetailsActivity.class, Shadows.shadowOf(chat).getNextStartedActivity()).setup().get();
        Screen.idle();
        videoPage.findViewById(R.id.play_video_button).performClick();
        Intent play = Shadows.shadowOf(videoPage).getNextStartedActivity();
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        // The player is still running and has a player attached, so the stored video was found.
        assertFalse("the received video is there to play", player.isFinishing());
        assertNotNull(((StyledPlayerView) player.findViewById(R.id.playerView)).getPlayer());
    }

    /**
     * Ayarlar → Medya otomatik indirme: a received photo is downloaded without a tap on Wi-Fi under
     * "Yalnızca Wi-Fi", on either network under "Wi-Fi ve mobil veri", never under "Hiçbir zaman".
     */
    @Test
    public void receivedPhotoIsDownloadedAsTheAutoDownloadSettingSays() throws Exception {
        // A single peer is used for all four cases, and each case has its own mid, so what is
        // stored for one photo cannot be mistaken for another.
        Peer peer = new Peer("ayse.d3@example.com", "mehmet.d3@example.com");
        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        Screen.idle();
        assertNull("Hiçbir zaman, on Wi-Fi", receivePhoto(peer, settings, 0, true, "d3-never"));
        assertNull("Yalnızca Wi-Fi, on mobile data", receivePhoto(peer, settings, 1, false, "d3-wifi-only"));
        assertNotNull("Yalnızca Wi-Fi, on Wi-Fi", receivePhoto(peer, settings, 1, true, "d3-wifi"));
        assertNotNull("Wi-Fi ve mobil veri, on mobile data", receivePhoto(peer, settings, 2, false, "d3-mobile"));
    }

    /** Chooses the setting on the settings screen and the network, receives a photo; the bytes stored for it, if any. */
    private byte[] receivePhoto(Peer peer, AppSettingsActivity settings, int choice, boolean wifi, String mid) throws Exception {
        // Each call opens the setting's choice dialog again, because the previous call set a
        // different choice.
        settings.findViewById(R.id.settings_autodownload_layout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog list's positions 0, 1 and 2 are the three choices, in the same order as the
        // calls in the test above.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(choice), choice, choice);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowConnectivityManager network = Shadows.shadowOf(app.getSystemService(ConnectivityManager.class));
        // Only the Wi-Fi entry changes: it is CONNECTED when wifi is true and DISCONNECTED
        // otherwise, so false stands for the phone being on mobile data.
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, wifi));
        // The width depends on the mid so each photo has different bytes. For example, "d3-never"
        // (8 characters) gives 28 px and "d3-mobile" gives 29 px.
        byte[] jpeg = Peer.jpeg(20 + mid.length(), Color.BLACK);
        peer.send(mid, "image", "", jpeg);
        MessageReceivedHandler.fetchAllMessages(app, peer.me, null, null);
        Screen.idle();
        // The result is null when the photo was not downloaded by itself, which is what the null
        // checks above test for.
        byte[] stored = ChatDatabase.getInstance(app).getFileBytesByMid(ChatDatabase.getInstance(app).getWritableDatabase("db-key"), mid);
        // When a photo was stored, it must be exactly the one that was sent.
        if (stored != null) assertArrayEquals(jpeg, stored);
        return stored;
    }

}
