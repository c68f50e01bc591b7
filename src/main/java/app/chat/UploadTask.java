/*
 * Uploads a file one part at a time: each AsyncTask instance handles a single zero-based part
 * index and starts a fresh task for the next. For each part it reads a stored status and the
 * part's bytes from the SQLCipher ChatDatabase, which it opens with the logged-in user's password.
 * It then posts the bytes with account and message fields through HttpClient, and on a "200" reply
 * reports progress and moves on. After the last part is accepted, it calls deleteFileParts and
 * updateDownloadedState with mid and 1, then the listener's onSuccess with mid.
 */
package app.chat;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadTask extends AsyncTask<Integer, Integer, String> {

    @Override
    protected String doInBackground(Integer... currentIndex) {
        // The varargs array carries one value, the part index, which is passed along unchanged.
        return uploadNextPart(currentIndex);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        reportProgress(values);

    }

    public interface ProgressListener {

        public void onFailure();
        public void onProgress(int part, int total);
        public void onSuccess(String attachmentId);
    }

    private Context context;
    private HttpClient http;
    private User contact;
    private User sender;
    /**
     * Only the length of parts is read, as the total count; each part's bytes come from the
     * database by name.
     */
    private String[] parts;
    private String type;
    private long timestamp;
    private String mid;
    private ProgressListener listener;

    private final String encryptionKey = Config.getInstance().getLabel();

    /**
     * Opened in uploadNextPart and read later by the response callback, so uploadNextPart must run
     * before sendPart.
     */
    SQLiteDatabase database;
    User account;
    private boolean syncEnabled;

    public UploadTask(Context context, User contact, String type, String[] fileParts, long timestamp, String mid, boolean syncEnabled, ProgressListener listener) {

        this.context = context;
        this.contact = contact;
        this.http = new HttpClient(context);
        this.sender = ChatManager.getInstance().getLoggedUser();
        this.type = type;
        this.parts = fileParts;
        this.timestamp = timestamp;
        this.mid = mid;
        this.listener = listener;
        this.syncEnabled = syncEnabled;

    }

    protected String uploadNextPart(Integer... currentIndex) {

        int index = currentIndex[0];

        // The stored part name joins the message id, the one-based part number and the type: mid
        // "m", index 0 and type "jpg" give "m:_1_.jpg".
        String name = mid + ":" + "_" + (index + 1) + "_" + "." + type;

        account = ChatManager.getInstance().getLoggedUser();
        database = ChatDatabase.getInstance(context).getWritableDatabase(account.getPassword());

        String status = ChatDatabase.getInstance(context).getFileStatus(database, mid, name);

        if(syncEnabled == false) {
            status = "0";
        }

        // A status other than "0" or "1" does nothing, so the chain stops at that part without
        // calling the listener.
        if(status.equals("0")){

            byte[] data = ChatDatabase.getInstance(context).getFileData(database, mid, name);

            sendPart(data, name, index);

        } else if(status.equals("1")) {

            // A part already marked "1" is skipped by starting a task for the next index; when it
            // is the last part, nothing further runs.
            if((index + 1) < parts.length){
                UploadTask task = new UploadTask(context, this.contact, this.type, this.parts, this.timestamp, this.mid, syncEnabled, this.listener);
                task.execute(index + 1);
            }
        }

        return "";
    }

    private void sendPart(final byte[] data, final String fileName, final int partIndex){

        ResponseCallback<String> cb = new ResponseCallback<String>() {
            @Override
            public void onSuccess(final String result) {

                Log.d("!!!", "SET_ONLINE_SUCCESS " + result);

                try {

                    JSONObject response = new JSONObject(result);

                    String status = response.getString("status");

                    if (status.equals("200")) {

                        // publishProgress hands the part number and total to onProgressUpdate,
                        // which passes them to listener.onProgress; for part index 1 of 3 that is
                        // (2, 3).
                        publishProgress(partIndex + 1, parts.length);

                        int next = partIndex + 1;

                        if(syncEnabled == true) {
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                   saveChunk(null, fileName);
                                }
                            });
                        }

                        // next equals the number of parts sent so far, so reaching parts.length
                        // means the last part has just succeeded.
                        if (next < parts.length) {

                            // Next part

                            UploadTask task = new UploadTask(context, contact, type, parts, timestamp, mid, syncEnabled, listener);
                            task.execute(next);

                        } else {

                            // All parts uploaded, mark as complete

                            ChatDatabase.getInstance(context).deleteFileParts(database);
                            ChatDatabase.getInstance(context).updateDownloadedState(database, mid, 1);
                            listener.onSuccess(mid);

                        }
                    }
                } catch (JSONException e) {
                    Log.d("!!!", "downloadOriginalFile JSON PARSE HATASI" + e.getMessage());
                }

            }

            @Override
            public void onError(final Exception e) {
                // A failed request reports onFailure and starts no further task, so the upload
                // stops at this part.
                listener.onFailure();
            }
        };

        HashMap<String, String> postVars = new HashMap<String, String>();

        User account = ChatManager.getInstance().getLoggedUser();

        postVars.put("task", "send_file");
        postVars.put("eposta", account.getEmailAddress());
        postVars.put("clientid", account.getFirstName());
        postVars.put("token", account.getLastName());
        postVars.put("to", this.contact.getEmail());
        postVars.put("data", new String(data, StandardCharsets.UTF_8));
        postVars.put("mid", mid);
        postVars.put("date", String.valueOf(timestamp));

        postVars.put("filepart", "" + (partIndex + 1));
        postVars.put("filepartcount", "" + parts.length);
        postVars.put("type", type);

        this.http.sendPost(cb, encryptionKey, postVars);
    }

    private void saveChunk(byte[] data, String fileName){

        ChatDatabase.getInstance(context).updateFileData(database, fileName, data);
    }

    /**
     * Expects values[0] as the one-based part number and values[1] as the total, matching the
     * publishProgress call in sendPart.
     */
    protected void reportProgress(Integer... values) {

        int part = values[0];
        int total = values[1];

        this.listener.onProgress(part, total);
    }
}
