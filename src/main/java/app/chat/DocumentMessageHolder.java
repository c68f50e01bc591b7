/*
 * Shared base for message-row holders. At construction it reads a setting that picks small, medium
 * or large text sizes from dimension resources. Images and PDFs open in in-app activities keyed by
 * message id. Word, Excel, text and presentation files are read as bytes from the encrypted chat
 * database, written to a temporary file in the cache directory, and handed to an external viewer
 * through an ACTION_VIEW intent. It also formats millisecond durations.
 */
package app.chat;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;
import com.melvarex.dev.ui.messages.activities.ImageDetailsActivity;
import com.melvarex.dev.ui.messages.activities.PdfDetailsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;

public class DocumentMessageHolder extends RecyclerView.ViewHolder {

    private float messageTextSize;
    private float systemTextSize;
    private float emojiTextSize;
    /**
     * Set only by the two-argument constructor and null otherwise; showImage(Message) forwards it
     * as it is.
     */
    private String recipientId;

    public DocumentMessageHolder(View itemView, String recipientId) {
        super(itemView);
        this.recipientId = recipientId;
        loadTextSizes();
    }

    public DocumentMessageHolder(View itemView) {
        super(itemView);
        loadTextSizes();
    }

    // "0" selects the small sizes, "2" the large ones, anything else the medium ones
    private void loadTextSizes() {
        // The value from getReadReceipts picks the size set and must be non-null, because a switch
        // on a null String throws NullPointerException.
        String type = ChatManager.getInstance().getContactsHandlerImpl().getSettings().getReadReceipts();
        Resources resources = itemView.getContext().getResources();
        switch (type) {
            case "0":
                // getDimension returns pixel values already scaled for the display.
                this.messageTextSize = resources.getDimension(R.dimen.message_text_small);
                this.systemTextSize = resources.getDimension(R.dimen.system_text_small);
                this.emojiTextSize = resources.getDimension(R.dimen.message_inside_emoji_small);
                break;
            default:
            case "1":
                this.messageTextSize = resources.getDimension(R.dimen.message_text_medium);
                this.systemTextSize = resources.getDimension(R.dimen.system_text_medium);
                this.emojiTextSize = resources.getDimension(R.dimen.message_inside_emoji_medium);
                break;
            case "2":
                this.messageTextSize = resources.getDimension(R.dimen.message_text_large);
                this.systemTextSize = resources.getDimension(R.dimen.system_text_large);
                this.emojiTextSize = resources.getDimension(R.dimen.message_inside_emoji_large);
                break;
        }
    }

    public float getMessageTextSize() {
        return messageTextSize;
    }

    public float getSystemTextSize() {
        return systemTextSize;
    }

    public float getEmojiTextSize() {
        return emojiTextSize;
    }

    public void showImage(Message message) {
        Intent intent = new Intent(itemView.getContext(), ImageDetailsActivity.class);
        // NEW_TASK lets startActivity succeed even when the view's context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("BUNDLE_MESSAGE_ID", message.getId());
        intent.putExtra("BUNDLE_RECIPIENT_ID", this.recipientId);
        itemView.getContext().startActivity(intent);
    }

    /**
     * Works like showImage(Message), but the recipient is given on each call.
     */
    public void showImage(Message message, String recipientId) {
        Intent intent = new Intent(itemView.getContext(), ImageDetailsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("BUNDLE_MESSAGE_ID", message.getId());
        intent.putExtra("BUNDLE_RECIPIENT_ID", recipientId);
        itemView.getContext().startActivity(intent);
    }

    public void openPdf(Message message) {
        Intent intent = new Intent(itemView.getContext(), PdfDetailsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("BUNDLE_MESSAGE_ID", message.getId());
        // The message URL travels under the "fileName" extra, next to the message id.
        intent.putExtra("fileName", message.getUrl());
        itemView.getContext().startActivity(intent);
    }

    // Reads the stored file from the encrypted database and writes it to a temporary file
    private File writeTempFile(Message message) throws IOException {

        Context context = itemView.getContext();
        User user = ChatManager.getInstance().getLoggedUser();
        // Needs a logged-in user, whose password opens the database; the bytes are those stored
        // for this message id.
        SQLiteDatabase sqLiteDatabase = ChatDatabase.getInstance(context).getWritableDatabase(user.getPassword());
        byte[] fileBytes = ChatDatabase.getInstance(context).getFileBytesByMid(sqLiteDatabase, message.getId());

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // createTempFile adds random characters between the prefix and the suffix, so two files
        // made in the same second still get different names.
        String imageFileName = "FILE_" + timeStamp + "_";
        File storageDir = context.getCacheDir();
        // The suffix is "." plus the message type, so getMimeType later sees that type as the
        // extension, e.g. type "docx" gives ".docx".
        File file = File.createTempFile(imageFileName, "." + message.getType(), storageDir);

        FileOutputStream fos;
        // A write failure is only logged, and the file is returned anyway, possibly empty or
        // partly written. An IOException from createTempFile instead reaches the caller.
        try {
            fos = new FileOutputStream(file);
            fos.write(fileBytes);
            fos.close();
        } catch (IOException e) {
            Log.d("!!!", "doc create temp file error: " + e.getMessage());
        }

        return file;
    }

    /**
     * Takes the text after the last dot as the extension, so "FILE_x_123.docx" gives "docx";
     * MimeTypeMap returns null for an extension it does not know.
     */
    private String getMimeType(File file) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.getName().substring(file.getName().lastIndexOf(".") + 1));
    }

    /**
     * Opens the stored document in an external app. file is null only when writeTempFile threw,
     * and then an error toast is shown and nothing else happens.
     */
    public void openWord(Message message) {

        File file = null;
        try {
            file = this.writeTempFile(message);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (file == null) {
            Toast.makeText(itemView.getContext(), "Dosya oluşturulma sırasında hata", Toast.LENGTH_SHORT).show();
            return;
        }
        // fileUri is only used on devices below Android 7.0.
        Uri fileUri = Uri.fromFile(file);
        String mimeType = this.getMimeType(file);

        try {
            Intent pdfIntent = new Intent();
            pdfIntent.setAction(Intent.ACTION_VIEW);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                pdfIntent.setDataAndType(FileProvider.getUriForFile(itemView.getContext(), "com.melvarex.dev.provider", file), mimeType);
            } else {
                pdfIntent.setDataAndType(fileUri, "application/msword");
            }

            itemView.getContext().startActivity(pdfIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(itemView.getContext(), "DOC/DOCX açabilecek bir uygulama bulunamadı", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same flow as openWord; only the MIME type used below Android 7.0 and the toast text differ.
     */
    public void openExcel(Message message) {

        File file = null;
        try {
            file = this.writeTempFile(message);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (file == null) {
            Toast.makeText(itemView.getContext(), "Dosya oluşturulma sırasında hata", Toast.LENGTH_SHORT).show();
            return;
        }
        Uri fileUri = Uri.fromFile(file);
        String mimeType = this.getMimeType(file);

        try {
            Intent pdfIntent = new Intent();
            pdfIntent.setAction(Intent.ACTION_VIEW);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                pdfIntent.setDataAndType(FileProvider.getUriForFile(itemView.getContext(), "com.melvarex.dev.provider", file), mimeType);
            } else {
                pdfIntent.setDataAndType(fileUri, "application/vnd.ms-excel");
            }

            itemView.getContext().startActivity(pdfIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(itemView.getContext(), "XLS/XLSX vs. açabilecek bir uygulama bulunamadı", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same flow as openWord, with text/plain as the MIME type below Android 7.0.
     */
    public void openText(Message message) {

        File file = null;
        try {
            file = this.writeTempFile(message);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (file == null) {
            Toast.makeText(itemView.getContext(), "Dosya oluşturulma sırasında hata", Toast.LENGTH_SHORT).show();
            return;
        }
        Uri fileUri = Uri.fromFile(file);
        String mimeType = this.getMimeType(file);

        try {
            Intent pdfIntent = new Intent();
            pdfIntent.setAction(Intent.ACTION_VIEW);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                pdfIntent.setDataAndType(FileProvider.getUriForFile(itemView.getContext(), "com.melvarex.dev.provider", file), mimeType);
            } else {
                pdfIntent.setDataAndType(fileUri, "text/plain");
            }

            itemView.getContext().startActivity(pdfIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(itemView.getContext(), "TXT açabilecek bir uygulama bulunamadı", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same flow as openWord, except that the MIME type used below Android 7.0 comes from a string
     * resource.
     */
    public void openPresentation(Message message) {

        File file = null;
        try {
            file = this.writeTempFile(message);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (file == null) {
            Toast.makeText(itemView.getContext(), "Dosya oluşturulma sırasında hata", Toast.LENGTH_SHORT).show();
            return;
        }
        Uri fileUri = Uri.fromFile(file);
        String mimeType = this.getMimeType(file);

        try {
            Intent pdfIntent = new Intent();
            pdfIntent.setAction(Intent.ACTION_VIEW);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                pdfIntent.setDataAndType(FileProvider.getUriForFile(itemView.getContext(), "com.melvarex.dev.provider", file), mimeType);
            } else {
                pdfIntent.setDataAndType(fileUri, itemView.getContext().getResources().getString(R.string.mime_ppt));
            }

            itemView.getContext().startActivity(pdfIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(itemView.getContext(), "PPT/PPTX vs. açabilecek bir uygulama bulunamadı", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Splits milliseconds into hours, minutes and seconds; the hour is left out when it is zero
     * and wraps at 24. 3,725,000 ms gives "01:02:05", 65,000 ms gives "01:05", and 25 hours gives
     * "01:00:00".
     */
    public String formatDuration(long duration) {
        final long

                second = (duration / 1000) % 60,
                minute = (duration / (1000 * 60)) % 60,
                hour = (duration / (1000 * 60 * 60)) % 24;

        return (hour > 0) ? String.format("%02d:%02d:%02d", hour, minute, second) : String.format("%02d:%02d", minute, second);
    }

    /**
     * Returns the raw bytes stored for a message id, opening the database with the logged-in
     * user's password just as writeTempFile does.
     */
    public byte[] getFileBytes(String messageId) {
        User user = ChatManager.getInstance().getLoggedUser();
        SQLiteDatabase sqLiteDatabase = ChatDatabase.getInstance(itemView.getContext()).getWritableDatabase(user.getPassword());
        return ChatDatabase.getInstance(itemView.getContext()).getFileBytesByMid(sqLiteDatabase, messageId);
    }
}
