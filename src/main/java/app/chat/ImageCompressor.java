/*
 * Decodes an image in two passes, first for size only and then sub-sampled, scales it to fit 1280
 * square, saves it as a cache JPEG and posts its Uri to the listener. One shared single-thread
 * executor runs every job, so requests finish one at a time, in the order given.
 */
package app.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shrinks an image to fit 1280 by 1280 and writes it as a quality 80 JPEG in the cache folder,
 * off the main thread. The listener gets the copy's file Uri on the main thread.
 */
public class ImageCompressor {

    private static final String TAG = "ImageCompressor";
    private static final int MAX_SIZE = 1280;
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public interface OnImageCompressedListener {
        void onImageCompressed(Uri uri);
    }

    public static void compress(Context context, Uri uri, OnImageCompressedListener listener) {
        // The application context is captured instead of the caller's, so the background task does
        // not keep an activity alive.
        final Context appContext = context.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode fills outWidth and outHeight without allocating pixels.
                options.inJustDecodeBounds = true;
                try (InputStream in = open(appContext, uri)) {
                    BitmapFactory.decodeStream(in, null, options);
                }
                options.inSampleSize = 1;
                // Doubles the sample while halving would still leave a side at or above 1280; for
                // 4000 by 3000, 4000/2 = 2000 gives 2, then 1000 and 750 stop it, decoding 2000 by
                // 1500.
                while (options.outWidth / (options.inSampleSize * 2) >= MAX_SIZE
                        || options.outHeight / (options.inSampleSize * 2) >= MAX_SIZE) {
                    options.inSampleSize *= 2;
                }
                options.inJustDecodeBounds = false;
                Bitmap bitmap;
                // Opened again because the first pass consumed the stream.
                try (InputStream in = open(appContext, uri)) {
                    bitmap = BitmapFactory.decodeStream(in, null, options);
                }
                if (bitmap == null) {
                    throw new IllegalArgumentException("the image can't be decoded: " + uri);
                }
                // Sub-sampling moves only in powers of two, so this exact scale finishes the job:
                // 2000 by 1500 becomes 1280 by 960.
                bitmap = ImageUtils.scaleBitmapToFit(bitmap, MAX_SIZE, MAX_SIZE);
                File file = new File(appContext.getCacheDir(), "compressed_" + System.currentTimeMillis() + ".jpg");
                try (OutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                }
                // Posted to the main looper so the listener may update views.
                main.post(() -> listener.onImageCompressed(Uri.fromFile(file)));
            } catch (Exception e) {
                // On any failure, an undecodable image included, only a log line is written and
                // the listener is never called.
                Log.e(TAG, "compress failed: " + e.getMessage());
            }
        });
    }

    /** A Uri without a scheme is a plain file path, as the picked, edited and camera photos come. */
    private static InputStream open(Context context, Uri uri) throws IOException {
        return uri.getScheme() == null ? new FileInputStream(uri.getPath()) : context.getContentResolver().openInputStream(uri);
    }
}
