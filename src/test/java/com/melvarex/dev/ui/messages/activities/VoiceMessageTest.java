/*
 * Two Robolectric tests drive voice messages through a chat opened by Peer. The first presses and
 * releases the record button in several patterns and checks that the dropped recordings leave one
 * .aac file. It fills that file with synthetic AAC frames, sends it, and compares the bytes the
 * peer receives. The second has the peer send two audio messages, downloads one from its row,
 * plays it to the end, then rebinds the played row to the other message. touch builds the touch
 * events and aac builds the audio bytes.
 */
package com.melvarex.dev.ui.messages.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;


import com.melvarex.dev.R;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.ChatAdapter;
import app.chat.ChatDatabase;
import app.chat.MessageReceivedHandler;
import app.chat.Peer;
import app.chat.Screen;

/**
 * A voice message recorded with the chat's record button reaches the peer whole; a received
 * one is downloaded from its row and played there.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceMessageTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void voiceRecordedWithTheRecordButtonReachesThePeer() throws Exception {
        Peer peer = new Peer("ayse.v1@example.com", "mehmet.v1@example.com");
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MessageListActivity chat = peer.openChat();
        View record = chat.findViewById(R.id.record_button);

        // An immediate press and release at the same x is the first dropped attempt.
        touch(record, MotionEvent.ACTION_DOWN, 500);
        touch(record, MotionEvent.ACTION_UP, 500);
        // The second attempt is held through an idle, then moves to x 100 and lifts there, away
        // from the press at 500.
        touch(record, MotionEvent.ACTION_DOWN, 500);
        Screen.idle();
        touch(record, MotionEvent.ACTION_MOVE, 100);
        touch(record, MotionEvent.ACTION_UP, 100);
        // Neither dropped attempt may start an activity.
        assertNull("a too short or slid away recording is not sent", Shadows.shadowOf(chat).getNextStartedActivity());

        touch(record, MotionEvent.ACTION_DOWN, 500);
        // Only the third press's file may remain, so the two dropped attempts must have removed
        // their .aac files from the cache directory.
        File[] recordings = app.getCacheDir().listFiles((dir, name) -> name.endsWith(".aac"));
        assertEquals("the dropped recordings are deleted", 1, recordings.length);
        // Robolectric's recorder writes nothing: the test speaks into the file in its place.
        byte[] voice = aac(40);
        // Forty frames of 64 ms give about 2.56 s of audio, written over the file the recorder
        // opened.
        Files.write(recordings[0].toPath(), voice);
        Screen.idle();
        // Released at the same x it was pressed, so this recording is kept.
        touch(record, MotionEvent.ACTION_UP, 500);
        // The release leads to another activity, whose outside_button is clicked and then given
        // two idles before the peer's bytes are compared.
        Activity outside = Screen.follow(chat);
        outside.findViewById(R.id.outside_button).performClick();
        Screen.idle();
        Screen.idle();

        // receiveLastFile("audio") returns the peer's copy, and every byte must match what was
        // written.
        assertArrayEquals(voice, peer.receiveLastFile("audio"));
    }

    @Test
    public void receivedVoiceMessageIsDownloadedAndPlayed() throws Exception {
        Peer peer = new Peer("ayse.v2@example.com", "mehmet.v2@example.com");
        byte[] voice = aac(60);
        // Both messages carry the same bytes: v2-voice is downloaded and played, while v2-wait
        // stays undownloaded for the rebind check.
        peer.send("v2-voice", "audio", "", voice);
        peer.send("v2-wait", "audio", "", voice);
        // Messages are fetched for the signed-in side before the chat opens, so both rows exist
        // when the list is built.
        MessageReceivedHandler.fetchAllMessages(app, peer.me, null, null);
        Screen.idle();

        MessageListActivity chat = peer.openChat();
        Peer.row(chat, "v2-voice").findViewById(R.id.file_download_button).performClick();
        Screen.idle();
        SQLiteDatabase db = ChatDatabase.getInstance(app).getWritableDatabase("db-key");
        // The stored file is read back by message id, and a partial download would fail the array
        // comparison.
        assertArrayEquals(voice, ChatDatabase.getInstance(app).getFileBytesByMid(db, "v2-voice"));

        View row = Peer.row(chat, "v2-voice");
        assertEquals(View.VISIBLE, row.findViewById(R.id.audio_player_view).getVisibility());
        row.findViewById(R.id.exo_play).performClick();
        // idleMainLooper runs the work posted by the play click, so the pause control can show.
        ShadowLooper.idleMainLooper();
        assertEquals("playing, the row offers pause", View.VISIBLE, row.findViewById(R.id.exo_pause).getVisibility());
        TextView position = row.findViewById(R.id.exo_position);
        // Sixty 64 ms frames make 3.84 s, and the position label must reach 00:04. Up to five
        // idles are allowed, and the loop stops early once the label matches.
        for (int i = 0; i < 5 && !"00:04".equals(position.getText().toString()); i++) Screen.idle();
        assertEquals("the 3.8 s message played to its end", "00:04", position.getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.exo_play).getVisibility());

        // Scrolled away and back, the list reuses the played row for the message still waiting.
        RecyclerView list = chat.findViewById(R.id.recycler_view_messages);
        ChatAdapter adapter = (ChatAdapter) list.getAdapter();
        // indexOfMessage gives the adapter position of v2-wait, and binding it into the played
        // row's holder reuses that row as recycling would.
        adapter.bindViewHolder(list.getChildViewHolder(row), adapter.indexOfMessage("v2-wait"));
        assertTrue("its download button", row.findViewById(R.id.file_download_button).isShown());
        assertFalse("no player", row.findViewById(R.id.audio_player_view).isShown());
    }

    /**
     * Builds one event with down and event times 0, y fixed at 10 and no meta state. The event is
     * dispatched straight to the view, then recycled because obtain takes it from a pool.
     */
    private static void touch(View view, int action, float x) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }


    /**
     * An AAC (ADTS) stream of silent frames as the recorder writes it: 16 kHz mono AAC-LC, 1024
     * samples (64 ms) a frame, each a single channel element with no spectral data.
     */
    private static byte[] aac(int frames) {
        // Each frame is a 7-byte ADTS header followed by the 4 silence bytes, so length is 11. The
        // frame length is spread over header bytes 3 to 5: 11 >> 11 is 0, giving 0x40; 11 >> 3 is
        // 1; and (11 & 7) << 5 is 0x60, ORed with 0x1F to make 0x7F.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] silence = {0x00, (byte) 0xC8, 0x00, 0x07};
        int length = 7 + silence.length;
        for (int i = 0; i < frames; i++) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x60, (byte) (0x40 | length >> 11), (byte) (length >> 3), (byte) ((length & 7) << 5 | 0x1F), (byte) 0xFC}, 0, 7);
            out.write(silence, 0, silence.length);
        }
        // Forty frames come to 440 bytes, eleven per frame.
        return out.toByteArray();
    }
}
