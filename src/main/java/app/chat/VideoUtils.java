/*
 * Video helpers built on MediaMetadataRetriever: one reads a file's duration, and the other picks
 * ffmpeg-style compression arguments from the frame size. sneakyThrow lets parseDuration rethrow a
 * checked IOException from release() without declaring it.
 */
package app.chat;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

public class VideoUtils {
    /**
     * Returns the duration in milliseconds, or -1 when the source cannot be read or has no
     * duration value (parseInt on the missing value throws and is caught). A failure in release()
     * is thrown unchecked to the caller.
     */
    public static int parseDuration(String videoUri) {
        MediaMetadataRetriever retriever = null;
        int duration = -1;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoUri);
            String duration_str = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = Integer.parseInt(duration_str);
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (IOException e) {
                    // pass the failure on to the caller without declaring it
                    throw sneakyThrow(e);
                }
            }
        }
        return duration;
    }



    /**
     * Missing width or height metadata makes parseInt throw NumberFormatException to the caller.
     * Both branches overwrite the output (-y) and use the veryfast preset with constant rate
     * factor 28.
     */
    public static String[] buildCompressArgs(boolean isExtractor, String inputPath, String outputPath){
        String [] command = null;
        //get width and height from meta
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(inputPath);
        String width_str = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String height_str = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        int width = Integer.parseInt(width_str);
        int height = Integer.parseInt(height_str);

        // When the smaller side exceeds 480, ceil(iw/4)*2 halves each side, rounded up to an even
        // number, so 1920x1080 becomes 960x540. Otherwise ceil(iw/2)*2 keeps the size and only
        // rounds odd sides up, so 641x480 becomes 642x480.
        if (Math.min(height, width) > 480) {
            command = new String[]{"-y", "-i",  inputPath, "-preset", "veryfast", "-vf", "scale=ceil(iw/4)*2:height=ceil(ih/4)*2", "-crf", "28", outputPath};
        } else {
            command = new String[]{"-y", "-i",  inputPath, "-preset", "veryfast", "-vf", "scale=ceil(iw/2)*2:height=ceil(ih/2)*2", "-crf", "28", outputPath};
        }

        return command;
    }

    /**
     * Erasure turns the cast to T into no check, so the checked exception is thrown unchanged. The
     * RuntimeException return type exists only so callers can write throw sneakyThrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
