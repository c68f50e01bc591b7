package app.chat;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers for sending and sharing: paths and names of Uris, reading their bytes, and
 * temporary copies in the cache folder. cleanUp() deletes the temporary files made here.
 */
public class FileUtils {

    private static final List<File> tempFiles = new ArrayList<>();

    /** Deletes the temporary files made by this class since the last clean-up. */
    public static synchronized void cleanUp() {
        for (File f : tempFiles) {
            f.delete();
        }
        tempFiles.clear();
    }

    private static synchronized File newTempFile(Context context, String prefix, String suffix) throws IOException {
        File file = File.createTempFile(prefix, suffix, context.getCacheDir());
        tempFiles.add(file);
        return file;
    }

    /** The display name of the Uri without its extension. */
    public static String getFileNameWithoutExtension(Context context, Uri uri) {
        String name = null;
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            } catch (Exception ignored) {
            }
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** The file path of a file Uri, the media store's path of a content Uri, or else a cache copy's path. */
    public static String getPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        String path = getDataColumn(context, uri);
        return path != null ? path : PhotoFileCreator.getFilePath(context, uri);
    }

    /** The media store's _data column for the Uri, or null. */
    public static String getDataColumn(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("_data");
                return index >= 0 ? cursor.getString(index) : null;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public static String readUriAsString(Context context, Uri uri) {
        byte[] bytes = readUriBytes(context, uri);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /** What the Uri holds, or null when it can't be read. */
    public static byte[] readUriBytes(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return readAllBytes(in);
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A temporary copy of the file at path, or null when there is no such file. */
    public static File copyToTempFile(Context context, String path) {
        File source = new File(path);
        if (!source.isFile()) {
            return null;
        }
        String name = source.getName();
        int dot = name.lastIndexOf('.');
        try (InputStream in = new FileInputStream(source)) {
            File file = newTempFile(context, "copy_", dot > 0 ? name.substring(dot) : null);
            write(file, readAllBytes(in));
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    public static File createTempVideoFile(Context context, byte[] bytes) {
        try {
            File file = newTempFile(context, "VIDEO_", ".mp4");
            write(file, bytes);
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    /** Saves the bitmap as a JPEG in the cache folder and returns its file Uri. */
    public static Uri saveBitmapToFile(Context context, Bitmap bitmap) {
        try {
            File file = newTempFile(context, "JPEG_", ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            return Uri.fromFile(file);
        } catch (IOException e) {
            return null;
        }
    }

    public static String getMimeType(Context context, Uri uri) {
        String type = "content".equals(uri.getScheme()) ? context.getContentResolver().getType(uri) : null;
        return type != null ? type : MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
    }

    /** Writes the message's stored file to a temporary document (see DocumentOpener). */
    public static File exportDocumentToFile(Message message, Context context) throws IOException {
        return DocumentOpener.createTempDocument(context, message);
    }

    public static String getMimeTypeOfFile(File file) {
        return DocumentOpener.getMimeType(file);
    }

    private static void write(File file, byte[] bytes) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }
}
