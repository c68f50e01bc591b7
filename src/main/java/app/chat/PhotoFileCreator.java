package app.chat;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Temporary picture files: camera targets in the app's Pictures folder, copies in the cache
 * folder, and their clean-up.
 */
public class PhotoFileCreator {

    /** Folder (under the public Pictures folder) for copies of sent pictures. */
    public static final String SENT_FOLDER = "Yıldız/Sent";

    /** An empty "JPEG_yyyyMMdd_HHmmss_<digits>.jpg" in the app-specific external Pictures folder. */
    public static File createImageFile(Context context) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
    }

    /** Copies what the Uri holds into a new JPEG file in the cache folder. */
    public static File copyUriToTempJpeg(Context context, Uri uri) {
        try {
            File file = File.createTempFile("JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_", ".jpg", context.getCacheDir());
            copy(context, uri, file);
            return file;
        } catch (IOException e) {
            throw new IllegalStateException("can't copy " + uri, e);
        }
    }

    /** Copies what the Uri holds into the cache folder under its display name and returns that path. */
    public static String getFilePath(Context context, Uri uri) {
        String name = "file_" + System.currentTimeMillis();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                String displayName = new File(cursor.getString(0)).getName();
                if (!displayName.isEmpty() && !displayName.equals(".") && !displayName.equals("..")) {
                    name = displayName;
                }
            }
        } catch (Exception ignored) {
        }
        File file = new File(context.getCacheDir(), name);
        try {
            copy(context, uri, file);
            return file.getPath();
        } catch (IOException e) {
            return null;
        }
    }

    private static void copy(Context context, Uri uri, File file) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    /** Deletes the file at the Uri's path (a file Uri or a plain path). */
    public static void deleteFileFromUri(Uri uri) {
        if (uri != null && uri.getPath() != null) {
            new File(uri.getPath()).delete();
        }
    }

    public static void deleteFilesInPictures(Context context) {
        deleteContents(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }

    public static void deleteFilesInDocuments(Context context) {
        deleteContents(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS));
    }

    public static void deleteSentFolder2() {
        deleteContents(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), SENT_FOLDER));
    }

    /** Deletes the files in the cache folder (compressed copies, crops, shared copies); sub-folders stay. */
    public static void cleanCache2(Context context) {
        File[] files = context.getCacheDir().listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isFile()) {
                files[i].delete();
            }
        }
    }

    private static void deleteContents(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                deleteContents(f);
            }
            f.delete();
        }
    }
}
