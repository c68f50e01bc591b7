/*
 * Plays the video attached to the chat message named by the BUNDLE_MESSAGE_ID extra. It opens the
 * encrypted database with the logged-in user's password. If a file path is stored for the message,
 * it plays that URI; otherwise it plays the stored bytes from memory and, when no thumbnail is
 * stored yet, builds one from those bytes. A shared listener keeps the screen on while playing,
 * and the player is stopped on pause and released on destroy.
 */
package com.melvarex.dev.ui.messages.activities;

import app.chat.ChatDatabase;
import app.chat.ChatManager;
import app.chat.User;
import app.chat.FileUtils;
import app.chat.ImageCompressor;
import app.chat.ImageUtils;
import app.chat.StringUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.ByteArrayDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.melvarex.dev.R;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

public class VideoPlayerActivity extends AppCompatActivity {
    private static final String TAG = VideoPlayerActivity.class.getName();

    private Context context;
    private StyledPlayerView playerView;
    private ExoPlayer player;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        context = this;
        // The activity must be started with extras holding this key, because getExtras is
        // dereferenced directly.
        String mid = getIntent().getExtras().getString("BUNDLE_MESSAGE_ID");
        playerView = findViewById(R.id.playerView);
        User account = ChatManager.getInstance().getLoggedUser();
        SQLiteDatabase db = ChatDatabase.getInstance(this).getWritableDatabase(account.getPassword());
        String uri = ChatDatabase.getInstance(this).getFilePath(db, mid);
        // A stored path takes priority. The bytes are read from the database only when no path is
        // stored.
        if (StringUtils.isNotEmpty(uri)) {
            playUri(uri);
        } else {
            byte[] bytes = ChatDatabase.getInstance(this).getFileBytesByMid(db, mid);
            playBytes(bytes);
            cacheThumbnail(db, mid, bytes);
        }
    }

    /**
     * Does nothing when a thumbnail is already stored. Otherwise the bytes are written to a
     * temporary file, because thumbnail extraction takes a URI. That file is deleted right after
     * the frame is taken, and processing stops if no frame came back. The frame is then saved to a
     * file and compressed, and the listener stores the results.
     */
    private void cacheThumbnail(SQLiteDatabase db, String mid, byte[] bytes) {
        String blobData = ChatDatabase.getInstance(context).getFileThumb(db, mid);
        boolean exist = StringUtils.isNotEmpty(blobData);
        if (!exist) {
            File file = FileUtils.createTempVideoFile(context, bytes);
            Bitmap bitmap = ImageUtils.getVideoThumbnail(context, Uri.fromFile(file), true);
            file.delete();
            if (bitmap == null) return;
            Uri fileUri = FileUtils.saveBitmapToFile(getApplicationContext(), bitmap);
            ImageCompressor.compress(getApplicationContext(), fileUri, new ImageCompressor.OnImageCompressedListener() {
                @Override
                public void onImageCompressed(Uri compressedImagePath) {
                    // The saved, uncompressed frame is no longer needed once the compressed copy
                    // exists.
                    if (fileUri != null && fileUri.getPath() != null) new File(fileUri.getPath()).delete();
                    byte[] blobThumb = null;
                    if (bitmap != null) {
                        // Two images are stored: a 300x300-fit thumbnail built from the original
                        // frame, and a 600x600-fit Base64 preview built from the compressed file.
                        blobThumb = ImageUtils.toJpegBytes(ImageUtils.scaleBitmapToFit(bitmap, 300, 300));
                    }
                    Bitmap b = ImageUtils.decodeBitmapFromUri(context.getContentResolver(), compressedImagePath);
                    String compressedImageBase64 = ImageUtils.encodeBitmapToBase64(ImageUtils.scaleBitmapToFit(b, 600, 600), 85);
                    // The update is keyed by file id rather than message id. If no file id is
                    // found, nothing is stored. The count logged is what
                    // updateThumbAndImagePreview returns.
                    String fileId = ChatDatabase.getInstance(context).getFileIdByMid(db, mid);
                    if (StringUtils.isNotEmpty(fileId)) {
                        int count = ChatDatabase.getInstance(context).updateThumbAndImagePreview(db, blobThumb, compressedImageBase64, fileId);
                        Log.i(TAG, "onImageCompressed: " + count);
                    }
                }
            });
        }
    }

    private void playBytes(byte[] bytes) {
        // A null result from the byte lookup means there is nothing to play. The code shows a
        // toast and finishes, and the return skips building a player.
        if (bytes == null) {
            Toast.makeText(context, "Dosya silinmiş ya da konumu değişmiş.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Both playback paths build the player the same way, with 10-second seek steps.
        player = new ExoPlayer.Builder(context)
                .setSeekBackIncrementMs(10000L)
                .setSeekForwardIncrementMs(10000L)
                .build();
        player.setRepeatMode(Player.REPEAT_MODE_OFF);
        player.addListener(playerListener);
        playerView.setPlayer(player);
        ByteArrayDataSource byteDataSource = new ByteArrayDataSource(bytes);

        // Every call returns the same ByteArrayDataSource instance, which wraps the one byte array.
        DataSource.Factory dataSourceSupplier = new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                return byteDataSource;
            }
        };

        // Uri.EMPTY only gives the MediaItem a URI. The data always comes from the single
        // byte-array source supplied by the factory.
        MediaSource mediaSource = new DefaultMediaSourceFactory(dataSourceSupplier)
                .createMediaSource(MediaItem.fromUri(Uri.EMPTY));
        player.setMediaSource(mediaSource);
        player.prepare();
        player.setPlayWhenReady(true);
    }

    private void playUri(String uri) {
        // Any exception while building or preparing the player shows a toast and closes the
        // activity.
        try {
            player = new ExoPlayer.Builder(context)
                    .setSeekBackIncrementMs(10000L)
                    .setSeekForwardIncrementMs(10000L)
                    .build();
            player.addListener(playerListener);
            playerView.setPlayer(player);
            Uri mediaUri = Uri.parse(uri);
            MediaSource mediaSource = new DefaultMediaSourceFactory(context)
                    .createMediaSource(MediaItem.fromUri(mediaUri));
            player.setMediaSource(mediaSource);
            player.prepare();
            player.setPlayWhenReady(true);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Dosya silinmiş ya da konumu değişmiş olabilir.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * The listener is created with the activity and reads the player field each time it is called.
     * The null check covers callbacks that arrive after onDestroy has cleared that field.
     */
    Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Player.Listener.super.onPlayerStateChanged(playWhenReady, playbackState);
            if (player == null) return;
            // 4: ended, 1: idle
            if (playbackState == 4 || playbackState == 1) {
                try {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } catch (Exception exc) {
                    Log.e(TAG, "exo ekrani kapali");
                }
            } else {
                try {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } catch (Exception exc) {
                    Log.e(TAG, "exo ekrani acik");
                }
            }
        }
    };

    @Override
    public void onPause() {
        if (player != null) {
            // Playback is paused and stopped whenever the activity leaves the foreground.
            player.setPlayWhenReady(false);
            player.stop();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The view is detached before the player is released, so it never holds a released player.
        // Clearing the field makes the listener's null check return early afterwards.
        playerView.setPlayer(null);
        if (player != null) {
            player.release();
        }
        player = null;
        super.onDestroy();
    }
}
