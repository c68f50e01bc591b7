package app.chat;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Prepares a video for sending: its audio and video tracks are written into a new MP4 in the
 * cache folder (MediaExtractor to MediaMuxer, which drops other tracks and metadata; the streams
 * are not re-encoded). A file the muxer cannot read is copied as it is. The callback gets the new
 * file's path on the main thread. Both callers pass flag = false; with no re-encoding there is
 * no quality setting for it to choose.
 */
public class VideoCompressor {

    public interface CompressCallback {
        void onCompressed(String path);
    }

    public static void compressVideo(Context context, String path, boolean flag, CompressCallback callback) {
        final File out = new File(context.getCacheDir(), "video_" + System.currentTimeMillis() + ".mp4");
        new Thread(() -> {
            try {
                remux(path, out);
            } catch (Exception e) {
                Log.d("VideoCompressor", "remux failed, copying: " + e.getMessage());
                try (InputStream in = new FileInputStream(path); OutputStream os = new FileOutputStream(out)) {
                    byte[] buffer = new byte[65536];
                    int n;
                    while ((n = in.read(buffer)) > 0) os.write(buffer, 0, n);
                } catch (Exception copyError) {
                    Log.d("VideoCompressor", "copy failed: " + copyError.getMessage());
                    out.delete();
                }
            }
            new Handler(Looper.getMainLooper()).post(() -> callback.onCompressed(out.exists() ? out.getPath() : path));
        }).start();
    }

    private static void remux(String path, File out) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        MediaMuxer muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        int[] tracks = new int[extractor.getTrackCount()];
        for (int i = 0; i < tracks.length; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            tracks[i] = mime != null && (mime.startsWith("video/") || mime.startsWith("audio/")) ? muxer.addTrack(format) : -1;
            if (tracks[i] >= 0) extractor.selectTrack(i);
        }
        muxer.start();
        ByteBuffer buffer = ByteBuffer.allocate(1 << 20);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int size;
        while ((size = extractor.readSampleData(buffer, 0)) >= 0) {
            info.set(0, size, extractor.getSampleTime(), extractor.getSampleFlags());
            muxer.writeSampleData(tracks[extractor.getSampleTrackIndex()], buffer, info);
            extractor.advance();
        }
        muxer.stop();
        muxer.release();
        extractor.release();
    }
}
