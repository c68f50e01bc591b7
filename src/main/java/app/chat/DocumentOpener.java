/*
 * Opens a chat message's attached document or media. For office and text files, createTempDocument
 * reads the attachment bytes from the encrypted chat database and writes them to a cache file. An
 * ACTION_VIEW intent then hands that file to an external app: on Android 7.0 and later it uses a
 * FileProvider content URI, and before that a plain file URI with a fixed MIME type. PDFs and
 * images instead open in-app detail activities, which receive the message id and, for images, a
 * recipient id and selection mode.
 */
package app.chat;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.melvarex.dev.R;
import com.melvarex.dev.ui.messages.activities.ImageDetailsActivity;
import com.melvarex.dev.ui.messages.activities.PdfDetailsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;

public class DocumentOpener {
    /**
     * Derives the MIME type from the text after the last dot of the file name, so "report.docx"
     * gives "docx". With no dot, lastIndexOf returns -1 and the whole name is used as the
     * extension; MimeTypeMap returns null for an unknown extension.
     */
    static String getMimeType(File file) {

        String uri = file.getName();
        String extension = uri.substring(uri.lastIndexOf(".") + 1);

        return (MimeTypeMap.getSingleton()).getMimeTypeFromExtension(extension);

    }

    /**
     * Writes the message's stored blob to a new file in the app's private cache directory.
     * The extension comes from im.getType(), so that value drives the MIME lookup. A write error
     * is only logged, and the file is still returned.
     */
    static File createTempDocument(Context context, Message im) throws IOException {
        /*
            here we will create temporary file for opening
        */
        User user = ChatManager.getInstance().getLoggedUser();
        // The chat database is encrypted, so it is opened with the logged-in user's password; a
        // user must be logged in for this to work.
        SQLiteDatabase db = ChatDatabase.getInstance(context).getWritableDatabase(user.getPassword());
        byte[] b = ChatDatabase.getInstance(context).getFileBytesByMid(db, im.getId());

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "FILE_" + timeStamp + "_";
        File storageDir = context.getCacheDir();
        // createTempFile inserts a unique string between prefix and suffix, so two documents
        // opened in the same second still get separate files.
        File image = File.createTempFile(imageFileName, "." + im.getType(), storageDir);

        try {
            FileOutputStream fos = new FileOutputStream(image);
            fos.write(b);
            fos.close();
        } catch (IOException e) {
            Log.d("!!!", "doc create temp file error: " + e.getMessage());
        }

        return image;
    }

    /**
     * This method and the three after it follow the same steps and differ only in the pre-7.0 MIME
     * type and the toast texts. createTempDocument either returns a file or throws, so file stays
     * null only after an IOException, which is then reported with a toast.
     */
    public static void openWordDocument(Context context, Message im) {
        /*
            open Microsoft Word document
        */
        File file = null;

        try {
            file = createTempDocument(context, im);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (file == null) {
            Toast.makeText(context, "Dosya oluşturulma sırasında hata", Toast.LENGTH_SHORT).show();
            return;
        }

        Uri uri = Uri.fromFile(file);
        String type = getMimeType(file);

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(FileProvider.getUriForFile(context, "com.melvarex.dev.provider", file), type);
            } else {
                intent.setDataAndType(uri, "application/msword");
            }

            // If no installed app handles the type, startActivity throws
            // ActivityNotFoundException, which is shown to the user as a toast.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "DOC/DOCX açabilecek bir uygulama bulunamadı", Toast.LENGTH_LONG).show();
        }
    }

    public static void openExcelDocument(Context context, Message im) {
        /*
            open Microsoft Excel document
        */
        File file = null;

        try {
            file = createTempDocument(context, im);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (file == null) {
            Toast.makeText(context, "Dosya oluşturulma sırasında hata", Toast.LENGTH_SHORT).show();
            return;
        }

        Uri uri = Uri.fromFile(file);
        String type = getMimeType(file);

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(FileProvider.getUriForFile(context, "com.melvarex.dev.provider", file), type);
            } else {
                intent.setDataAndType(uri, "application/vnd.ms-excel");
            }

            context.startActivity(intent);

        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, "XLS/XLSX vs. açabilecek bir uygulama bulunamadı", Toast.LENGTH_LONG).show();
        }
    }

    public static void openPowerPointDocument(Context context, Message im) {
        /*
            open Microsoft PowerPoint document
        */
        File file = null;

        try {
            file = createTempDocument(context, im);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (file == null) {
            Toast.makeText(context, "Dosya oluşturulma sırasında hata", Toast.LENGTH_SHORT).show();
            return;
        }

        Uri uri = Uri.fromFile(file);
        String type = getMimeType(file);

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(FileProvider.getUriForFile(context, "com.melvarex.dev.provider", file), type);
            } else {
                // Unlike the other open methods, the PowerPoint MIME type comes from a string
                // resource rather than a literal.
                intent.setDataAndType(uri, context.getResources().getString(R.string.mime_ppt));
            }

            context.startActivity(intent);

        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, "PPT/PPTX vs. açabilecek bir uygulama bulunamadı", Toast.LENGTH_LONG).show();
        }
    }

    public static void openTextDocument(Context context, Message im) {
        File file = null;

        try {
            file = createTempDocument(context, im);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (file == null) {
            Toast.makeText(context, "Dosya oluşturulma sırasında hata", Toast.LENGTH_SHORT).show();
            return;
        }

        Uri uri = Uri.fromFile(file);
        String type = getMimeType(file);

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(FileProvider.getUriForFile(context, "com.melvarex.dev.provider", file), type);
            } else {
                intent.setDataAndType(uri, "text/plain");
            }

            context.startActivity(intent);

        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, "TXT açabilecek bir uygulama bulunamadı", Toast.LENGTH_LONG).show();
        }
    }

    public static void openPdfDetails(Context context, Message message) {
        Intent intent = new Intent(context, PdfDetailsActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as the
        // application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("BUNDLE_MESSAGE_ID", message.getId());
        context.startActivity(intent);
    }

    /**
     * Only identifiers and the selection mode travel in the intent; no image bytes are passed to
     * the activity.
     */
    public static void openImageDetails(Context context, Message message, String recipientId, SelectionMode selectionMode) {
        Intent intent = new Intent(context, ImageDetailsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("BUNDLE_MESSAGE_ID", message.getId());
        intent.putExtra("BUNDLE_RECIPIENT_ID", recipientId);
        intent.putExtra("view_type", selectionMode);
        context.startActivity(intent);
    }


}
