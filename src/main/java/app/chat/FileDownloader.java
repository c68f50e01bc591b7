/*
 * Downloads an attachment part by part into one in-memory buffer, then passes the assembled bytes
 * to the open conversation, the database and a DownloadListener. Each task handles one zero-based
 * part index. A part whose stored status is "0" is fetched with a get_file post and any other part
 * is read from the database. Either way the next index then runs on a new task, so parts join the
 * buffer strictly in order. When the message's attachment hash matches a stored file, that file is
 * reused and no part is read. After the last part, finishDownload builds an image preview, updates
 * the in-memory message, queues database writes and reports completion.
 */
package app.chat;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class FileDownloader extends AsyncTask {
    private Context context;
    private final String apiUrl =Config.getInstance().getLabel();
    private HttpClient httpClient;
    private String fileId;
    private int partCount;
    private String fileType;
    private DownloadListener listener;
    /**
     * One buffer per download: the first constructor creates it and every follow-on task gets the
     * same instance, so all parts collect in one stream.
     */
    private ByteArrayOutputStream buffer;
    User account;
    Message message;
    SQLiteDatabase database;


    /**
     * onComplete always gets "success" with the message; onError gets 51 with a null exception, or
     * -1 with the transport exception.
     */
    public interface DownloadListener {
        void onProgress(int i, int partCount);
        void onError(int errorCode, Exception e);
        void onComplete(String alias ,Message fileName);
    }

    /**
     * The caller runs this task with index 0; the constructor also resolves a forwarded file id
     * and seeds the part rows before any part is read.
     */
    public FileDownloader(Context context, Message message, String fileType, int partCount, String fileId,  DownloadListener listener) {
        httpClient=new HttpClient(context);
        this.context = context;
        this.message=message;
        this.fileId=fileId;
        this.fileType=fileType;
        this.partCount = partCount;
        this.buffer = new ByteArrayOutputStream();
        this.listener = listener;
        if (database == null){
            account = ChatManager.getInstance().getLoggedUser();
            database = ChatDatabase.getInstance(context).getWritableDatabase(account.getPassword());
        }
        // With a temp forwarded record for the message, its subtitle replaces fileId, so part keys
        // and the temp_ prefix check in requestPart use that id.
        NotificationContent messageFile = ChatDatabase.getInstance(context).getTempForwardedGroup(database, message.getId());
        if (messageFile != null) {
            this.fileId = messageFile.getSubtitle();
        }
        /**
         * dosya parcalari veritabaninda
         * var mi
         */
        int i = ChatDatabase.getInstance(context).countFileParts(database, this.fileId);
        // Seeds rows only when none exist for the id, so a later download of the same file keeps
        // the part statuses already stored.
        if (i == 0) {
            /**
             * yok ise dosya parcalarini basladi
             * olarak ekle
             */

            ChatDatabase.getInstance(context).writeFileParts(database, partCount, fileType, this.fileId, null, null);
        }
    }
    /**
     * For follow-on tasks: shares the caller's buffer and takes the already resolved fileId, so it
     * skips the lookup and the seeding.
     */
    public FileDownloader(boolean singleRun, Context context, Message message, String fileType, int partCount, ByteArrayOutputStream buffer, String fileId,  DownloadListener listener) {
        httpClient=new HttpClient(context);
        this.context = context;
        this.message=message;
        this.fileId=fileId;
        this.fileType=fileType;
        this.partCount = partCount;
        this.buffer = buffer;
        this.listener = listener;
        if (database == null){
            account = ChatManager.getInstance().getLoggedUser();
            database = ChatDatabase.getInstance(context).getWritableDatabase(account.getPassword());
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // params[0] is the zero-based part index; execute(0) passes it in an Object array.
        return downloadPart((Integer) params[0]);
    }

    @Override
    protected void onPostExecute(Object o) {
        // Ordinary parts return "". The hash shortcut is completed here, and a last part read
        // from the database is finished here through finishDownload.
        onDownloadDone((String) o);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        reportProgress((Integer[]) values);
    }

    protected void onDownloadDone(String result) {
        // An empty result, returned for every server-fetched part and for every stored part but
        // the last, does nothing here.
        if (result.equals("from_hash_downloaded")) {
            if (listener != null) {
                listener.onComplete("success", message);
            }
        } else if (result.equals("download_finished")) {
            finishDownload();
            // Runs after finishDownload, so onProgress(partCount, partCount) reaches the listener
            // after onComplete.
            reportProgress(partCount, partCount);
        }
    }

    protected String downloadPart(Integer... integers) {
        if (database == null){
            account = ChatManager.getInstance().getLoggedUser();
            database = ChatDatabase.getInstance(context).getWritableDatabase(account.getPassword());
        }
        // The hash check runs for every part index; a match ends the whole download before any
        // part is read or fetched.
        String attachmentHash = message.getSubject();
        if (StringUtils.isNotEmpty(attachmentHash)) {
            int linkedNumber = ChatDatabase.getInstance(context).getStoredFileIdByHash(database, attachmentHash);
            if (linkedNumber > -1) {

               applyDownloadedPart(linkedNumber);
               return "from_hash_downloaded";
            }
        }


        int c = integers[0];
        // Same key format EncryptTask writes: fileId "f9", index 0 and type "image" give
        // "f9:_1_.image".
        String fileKey = this.fileId + ":" + "_" + (c + 1) + "_" + "." + fileType;
        String status = ChatDatabase.getInstance(context).getFileStatus(database, this.fileId, fileKey);

        /**
         * Eger dosya parcasi varolmadigindan sunucudan
         * istenecek ise
         * veriyi sunucudan al
         */
        if (status.equals("0")) {
            // The fetch is asynchronous: this task returns "" and the chain continues from
            // requestPart's callback.
            String msgid = fileKey;
            requestPart(msgid,c);
        } else {

            /**
             * dosya parcasi veritabaninda
             * varoldugundan veriyi
             * cek ve parcayi birlestir
             */
            account = ChatManager.getInstance().getLoggedUser();
            database = ChatDatabase.getInstance(context).getWritableDatabase(account.getPassword());
            byte[] part = ChatDatabase.getInstance(context).getFileData(database, this.fileId, fileKey);
            try {
                // The part is appended before the next task is started, which keeps the buffer in
                // part order.
                buffer.write(part);
            } catch (IOException e) {
                e.printStackTrace();
            }
            publishProgress(new Integer[]{c + 1, partCount});
            if (c + 1 < partCount) {
                Log.i("%+%+", "doInBackground: DOWNLOAD PART:"+c+"-----"+partCount);
                // For partCount 3: index 0 starts index 1, index 1 starts index 2, and index 2
                // returns download_finished.
                new FileDownloader(true, context, message,fileType, partCount, buffer,fileId, listener).execute(new Integer[]{c + 1});
            }
            else {
                Log.i("%+%+", "doInBackground: DOWNLOAD PART FINISH:"+c+"-----"+partCount);
                return "download_finished";
            }
        }
        return "";
    }

    /**
     * Reuses an already downloaded file with the same hash. Its preview bytes are stored through
     * setEncryptionKey, both on this message and on the in-memory copy in the open conversation.
     * The message's row is then linked to that file and marked downloaded.
     */
    private void applyDownloadedPart(int downloadedId) {
        Map<String, ConversationMessagesHandler> conversations = ChatManager.getInstance().getConversationMap();
        String conversationId = ChatManager.getInstance().getGroupHandler().getCurrentConversationId();
        byte[] file = ChatDatabase.getInstance(context).getImagePreview(database, downloadedId);
        message.setEncryptionKey(file);
        // With no open conversation or no copy of the message the in-memory side is left
        // untouched; the row updates below run regardless.
        ConversationMessagesHandler conversation = conversations.get(conversationId);
        if (conversation != null) {
            Message msg = conversation.getMessageById(message.getId());
            if (msg != null) {
                msg.setRetryCount(1);
                msg.setFlags(downloadedId);
                msg.setEncryptionKey(file);
                conversation.getMessageListener().onMessageUpdated(msg, "from_download");
            }
        }
        ContentValues link = new ContentValues();
        link.put("file_id", downloadedId);
        database.update("messages", link, "mid = ?", new String[]{message.getId()});
        ChatDatabase.getInstance(context).updateDownloadedState(database, message.getId(), 1);
    }
    /**
     * Fetches one part by its key; the reply callback decrypts it, appends and stores it, then
     * starts the next part or finishes the download.
     */
    private void requestPart(String fileID,int partNum) {
        ResponseCallback<String> apiCallback = new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                Log.d("!!!","SET_ONLINE_SUCCESS "+response);
                try {
                    // Parse the JSON response string into an object
                    JSONObject jsonObject = new JSONObject(response);

                    String status = jsonObject.getString("status");
                    User user = ChatManager.getInstance().getLoggedUser();
                    if (status.equals("200")) {
                        JSONObject msg = jsonObject.getJSONObject("msg");

                        String publicKey = msg.getString("pub");
                        msg.getInt("filepartcount");

                        String data = msg.getString("data");
                        String to = msg.getString("to");
                        String privateKey;
                        // Key choice: an id starting with temp_ takes public and private key from
                        // getTempForwardedGroupKeys, in that order. A part addressed to the logged
                        // user uses the database private key with pub from the reply. Any other
                        // address is looked up with getGroup, whose display name and topic serve
                        // as private and public key.
                        if (fileId.startsWith("temp_")) {
                            SQLiteDatabase database = ChatDatabase.getInstance(context).getWritableDatabase(user.getPassword());
                            String[] pair = ChatDatabase.getInstance(context).getTempForwardedGroupKeys(database, message.getId());
                            try {
                                if (pair.length != 2) throw new Exception("ECDH pair size must be 2");
                            } catch (Exception e) {
                                Log.d("!!!", e.getMessage());
                            }
                            publicKey = pair[0];
                            privateKey = pair[1];
                        } else {
                            if (to.equals(ChatManager.getInstance().getLoggedUser().getEmail())) {
                                SQLiteDatabase database = ChatDatabase.getInstance(context).getWritableDatabase(user.getPassword());
                                privateKey = ChatDatabase.getInstance(context).getPrivateKey(database);
                            } else {
                                ChatGroup user2 = ChatManager.getInstance().getMessageFactory().getGroup(to);
                                privateKey = user2.getDisplayName();
                                publicKey = user2.getTopic();
                            }
                        }
                        String decryptedData = MessageReceivedHandler.decryptMessage(context, data, privateKey, publicKey, user);
                        // The decrypted text is Base64 of the raw chunk, matching EncryptTask,
                        // which encodes each chunk before encrypting it.
                        byte[] chunk = Base64.decode(decryptedData, Base64.DEFAULT);
                        try {
                            buffer.write(chunk);
                        } catch (IOException e) {
                            Log.d("!!!", "mesaj part decrypt error: " + e.getMessage());
                        }
                        publishProgress(new Integer[]{partNum + 1, partCount});
                        int next = partNum + 1;
                        // Stores the decrypted bytes, which is why downloadPart can append a
                        // stored part without decrypting it.
                        storePart(chunk, fileID);
                        if (next < partCount) {
                            new FileDownloader(true, context, message,fileType, partCount, buffer,fileId, listener).execute(new Integer[]{next});
                        } else {
                            // A last part fetched from the server finishes here inside the
                            // callback, not in onPostExecute.
                            finishDownload();
                        }
                    } else if (status.equals("51")) {
                        SQLiteDatabase database = ChatDatabase.getInstance(context).getWritableDatabase(user.getPassword());
                        Message msg = ChatDatabase.getInstance(context).getMessageByMid(database, message.getId());
                        String mimeType = msg.getMimeType();
                        if (mimeType == null) {
                            listener.onError(51, null);
                        } else {
                            Map<String, ConversationMessagesHandler> conversations = ChatManager.getInstance().getConversationMap();
                            String conversationId = ChatManager.getInstance().getGroupHandler().getCurrentConversationId();
                            ConversationMessagesHandler conversation = conversations.get(conversationId);
                            if (conversation != null) {
                                Message msg2 = conversation.getMessageById(message.getId());
                                if (msg2 != null) {
                                    msg2.setMimeType(mimeType);
                                    conversation.getMessageListener().onMessageUpdated(msg2, "from_download");
                                }
                            }
                        }
                    }

                } catch (JSONException e) {
                    // A parse failure is only logged: the listener hears nothing and no further
                    // part is requested.
                    Log.d("!!!","downloadOriginalFile JSON PARSE HATASI"+e.getMessage());
                }
            }

            @Override
            public void onError(Exception e) {
             listener.onError(-1,e);
            }
        };

        HashMap<String, String> postData = new HashMap<>();
        User user = ChatManager.getInstance().getLoggedUser();
        postData.put("task", "get_file");
        postData.put("eposta", user.getEmailAddress());
        postData.put("clientid", user.getFirstName());
        postData.put("token", user.getLastName());
        // mid carries the full part key, not the message id.
        postData.put("mid", fileID);
        httpClient.sendPost(apiCallback, apiUrl, postData);

    }

    private void finishDownload() {
        byte[] chunk = buffer.toByteArray();
        byte[] preview = null;
        Map<String, ConversationMessagesHandler> conversations = ChatManager.getInstance().getConversationMap();
        String conversationId = ChatManager.getInstance().getGroupHandler().getCurrentConversationId();
        // Only images get a preview, built from the full bytes; for other types preview stays null
        // for the message copy and the insert task.
        if (fileType.equals("image")) {
            preview = makePreview(chunk);
            message.setEncryptionKey(preview);
        }
        ConversationMessagesHandler conversation = conversations.get(conversationId);
        if (conversation != null) {
            Message msg = conversation.getMessageById(message.getId());
            if (msg != null) {
                // The open conversation's copy gets the full bytes through setThumbnail and the
                // preview through setEncryptionKey.
                msg.setThumbnail(chunk);
                msg.setRetryCount(1);
                if (fileType.equals("image")) {
                    msg.setEncryptionKey(preview);
                }
                conversation.getMessageListener().onMessageUpdated(msg, "from_download");
            }
        }
        DatabaseInsertTask databaseInsertTask = new DatabaseInsertTask(context, account, message.getId(), chunk, preview, fileType, null);
        databaseInsertTask.execute(new Context[0]);
        account = ChatManager.getInstance().getLoggedUser();
        database = ChatDatabase.getInstance(context).getWritableDatabase(account.getPassword());
        DatabaseCompactTask compactTask = new DatabaseCompactTask(context, database);
        compactTask.execute(new String[0]);
        ChatDatabase.getInstance(context).updateDownloadedState(database, message.getId(), 1);
        // The insert and compaction tasks are only queued by now, so onComplete can run before
        // their writes finish.
        listener.onComplete("success", message);
    }

    /**
     * Decodes through decodeScaledBitmap with 300 by 300 and re-encodes with toJpegBytes; if
     * either throws, the full bytes come back as the preview.
     */
    private byte[] makePreview(byte[] chunk) {
        try {
            Bitmap bmp = ImageUtils.decodeScaledBitmap(chunk, 300, 300);
            chunk = ImageUtils.toJpegBytes(bmp);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("!!!", "file to preview hatasi: " + e.getMessage());
        }
        return chunk;
    }

    private void storePart(byte[] chunk, String fileName) {
        account = ChatManager.getInstance().getLoggedUser();
        database = ChatDatabase.getInstance(context).getWritableDatabase(account.getPassword());
        ChatDatabase.getInstance(context).updateFileData(database, fileName, chunk);
    }

    /**
     * progress[0] is the 1-based part number just added and progress[1] the total, e.g. (2, 3)
     * after the second of three.
     */
    protected void reportProgress(Integer... progress) {
        listener.onProgress(progress[0], progress[1]);
    }
}
