/*
 * Serves an in-memory list of phone files through a content provider under the "media" authority.
 * The add method writes each file's bytes into the app's external files directory, gives it a
 * media store Uri, and records it. query, getType and openFile then answer from that list, so code
 * that picks and reads a file sees it as a device would. Writes through the provider are not
 * supported.
 */
package app.chat;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the phone's media store ("media" provider) with the files a test puts there, so
 * that the gallery picker lists them and a picked Uri opens as on a device.
 */
public class PhoneFiles extends ContentProvider {

    /**
     * Each entry holds the Uri, display name, MIME type and File, in that order. The list is
     * static, so every provider instance sees the same entries, and new ids follow its size.
     */
    private static final List<Object[]> files = new ArrayList<>();

    /** Puts a file on the phone and returns its media store Uri (images, video or files collection). */
    public static Uri add(String collection, String name, String mime, byte[] bytes) throws IOException {
        // The provider is registered again on each add, so add can be the first call a test makes.
        Robolectric.setupContentProvider(PhoneFiles.class, "media");
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/" + collection + "/media"), files.size() + 1);
        files.add(new Object[]{uri, name, mime, file});
        return uri;
    }

    private static Object[] find(Uri uri) {
        // The search compares whole Uris, and null means the file was never added.
        for (Object[] f : files) if (f[0].equals(uri)) return f;
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // When no projection is given, only the id, name and path are returned.
        String[] columns = projection != null ? projection : new String[]{"_id", "_display_name", "_data"};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] f : files) {
            Uri item = (Uri) f[0];
            // A row matches the exact Uri or anything below it, so a collection query lists all
            // its files. The added "/" keeps a query for item 1 from also matching item 10.
            if (!item.equals(uri) && !item.toString().startsWith(uri + "/")) continue;
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                switch (columns[i]) {
                    case "_id": row[i] = ContentUris.parseId(item); break;
                    case "_display_name": row[i] = f[1]; break;
                    case "_data": row[i] = ((File) f[3]).getPath(); break;
                    // Every file is reported in a single bucket named Camera, so a gallery that
                    // groups by bucket shows one album.
                    case "bucket_id": row[i] = 1L; break;
                    case "bucket_display_name": row[i] = "Camera"; break;
                    case "_size": row[i] = ((File) f[3]).length(); break;
                    // Columns the list cannot answer are returned as null, not left out.
                    default: row[i] = null;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        Object[] f = find(uri);
        return f == null ? null : (String) f[2];
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Object[] f = find(uri);
        if (f == null) throw new FileNotFoundException(uri.toString());
        // The file always opens read-only, whatever mode the caller asks for.
        return ParcelFileDescriptor.open((File) f[3], ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
