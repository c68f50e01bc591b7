/*
 * Reads an attachment stream in 256 KiB chunks on an AsyncTask, encrypts each chunk's Base64 text
 * with Crypto.ecdh and passes the result to an UploadListener, optionally storing encrypted parts
 * in the database. onPreExecute sizes the job and doInBackground walks the chunks in order.
 * onProgressUpdate and onPostExecute relay each part and the final "done" to the listener on the
 * main thread. A part's stored status decides whether its chunk is encrypted, only announced with
 * empty data, or neither.
 */
package app.chat;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import net.sqlcipher.database.SQLiteDatabase;

import java.nio.charset.StandardCharsets;

public class EncryptTask extends AsyncTask {

    Context context;
    private User contact;
    private InputStream stream;
    private String messageId;
    private int fileSize;
    private int chunkSize;
    private int totalParts;
    private String fileType;
    private UploadListener listener;
    private boolean saveLocally;
    private Message message;
    private User account;
    private SQLiteDatabase database;

    public EncryptTask (Context context, User contact, InputStream stream, String messageId,Message message,boolean saveLocally,UploadListener listener) {
            this.context=context;
            this.contact = contact;
            this.stream=stream;
            this.messageId=messageId;
            this.fileType=message.getType();
            this.listener=listener;
            this.saveLocally=saveLocally;
            this.message=message;
        User user = ChatManager.getInstance().getLoggedUser();
        this.database = ChatDatabase.getInstance(this.context).getWritableDatabase(user.getPassword());
    }
        @Override
        protected void onPreExecute() {
            this.account = ChatManager.getInstance().getLoggedUser();
            try {
                // Video sizes the job from message.getDuration(); other types use the bytes the
                // stream reports available before any read.
                if (fileType.equals("video")) {
                    fileSize=message.getDuration().intValue();
                } else {
                    fileSize = stream.available();
                }
                chunkSize = 256 * 1024;
                // Ceiling division: 600000 bytes gives (600000 + 262143) / 262144 = 3 parts of
                // 262144, 262144 and 75712 bytes. If the try throws first, totalParts stays 0 and
                // uploadChunks returns done with no part.
                totalParts = (fileSize + chunkSize - 1) / chunkSize;
            }
            catch (Exception e){
                Log.d("!!!","input available error: "+e.getMessage());
            }
        }

    @Override
    protected Object doInBackground(Object[] params) {
        return uploadChunks((byte[][]) params);
    }

    @Override
    protected void onPostExecute(Object o) {
        notifyDone((String)o);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        notifyProgress((String[]) values);
    }

    protected String uploadChunks(byte[]... params) {
            for (int chunkIndex = 0; chunkIndex < totalParts; chunkIndex++) {
                // Key format shared with FileDownloader: id "m7", part index 0 and type "image"
                // give "m7:_1_.image".
                String fileName = this.messageId + ":" + "_" + (chunkIndex + 1) + "_" + "." + fileType;
                String status = ChatDatabase.getInstance(context).getFileStatus(database, this.messageId, fileName);
                // Without local saving every chunk takes the encrypt-and-publish branch and
                // nothing is written to the database.
                if (!saveLocally)status="-1";
                // Each chunk is read before the status check, even when it is then not published,
                // so the stream position stays matched to chunkIndex.
                byte[] chunk = new byte[chunkLength(stream, chunkSize)];
                try {
                    chunk = readChunk(stream, fileSize, chunkSize, chunkIndex);
                } catch (Exception e) {
                    Log.d("!!!", "IOException: " + e.getMessage());
                }
                if (status.equals("-1")) {
                    String strData = Base64.encodeToString(chunk, Base64.DEFAULT);
                    String sourceKey;
                    // A contact without '@' supplies its getOccupation value as source key;
                    // otherwise the account's private key comes from the database. The contact's
                    // alias is the target key in both cases.
                    if (!contact.getEmail().contains("@")) {
                        sourceKey = contact.getOccupation();
                    } else {
                        SQLiteDatabase writableDatabase = ChatDatabase.getInstance(this.context).getWritableDatabase(account.getPassword());
                        sourceKey = ChatDatabase.getInstance(this.context).getPrivateKey(writableDatabase);
                    }
                    String encryptedData = encryptChunk(sourceKey, contact.getAlias(), strData);
                    // A null from encryptChunk skips this part: nothing is stored or published for
                    // it.
                    if (encryptedData == null) continue;
                    byte[] dataPart = encryptedData.getBytes(StandardCharsets.UTF_8);
                    if (saveLocally){
                        User user = ChatManager.getInstance().getLoggedUser();
                        SQLiteDatabase database = ChatDatabase.getInstance(this.context).getWritableDatabase(user.getPassword());
                       ChatDatabase.getInstance(this.context).writeFileParts(database,0, fileType, this.messageId, fileName, dataPart);
                    }
                    // Progress is three strings: the 1-based part, the total parts and the
                    // encrypted text, e.g. {"2", "3", data}.
                    publishProgress(new String[]{"" + (chunkIndex + 1), "" + totalParts, encryptedData});

                } else if (status.equals("0")) {
                    // Status 0 announces the part with empty data, with no encryption or storage;
                    // other statuses publish nothing.
                    publishProgress(new String[]{"" + (chunkIndex + 1), "" + totalParts, ""});
                }
            }
            return "done";
    }

    protected void notifyProgress(String... progress) {
            String currentPart = progress[0];
            String numberOfParts = progress[1];
            String encryptedData = progress[2];
            listener.onChunkReady(currentPart, numberOfParts, encryptedData);

    }

    protected void notifyDone(String done) {
            super.onPostExecute(done);
            listener.onFinished(done);
    }

    /**
     * Returns the smaller of defaultLength and the available bytes, or -1 if available() throws;
     * e.g. 75712 available against 262144 gives 75712.
     */
    public static int chunkLength(InputStream fis, int defaultLength) {
        int result = defaultLength;
        try {
            int availableBytes = fis.available();
            if (availableBytes < defaultLength) {
                result = availableBytes;
            }
        } catch (Exception e) {
            Log.d("!!!", e.getMessage());
            return -1;
        }
        return result;
    }
    public static byte[] readChunk(InputStream fis, int fileSize, int chunkSize, int chunkIndex) throws IOException{
        byte[] chunk;
        int length=chunkSize;
        // A part whose end would pass fileSize, which can only be the last, takes the stream's
        // remaining bytes; e.g. index 2 checks 786432 > 600000.
        if ((chunkIndex + 1) * chunkSize > fileSize) {
            length=fis.available();
            chunk = new byte[ length];
        } else {
            chunk = new byte[length];
        }
        int offset = 0;
        // read can return fewer bytes than asked, so this loops until the chunk is full or the
        // stream ends.
        while (offset < length) {
            int count = fis.read(chunk, offset, length - offset);
            if (count < 0) break;
            offset += count;
        }
        return chunk;
    }
    private String encryptChunk( String sourceKey, String targetKey, String chunk) {

        String encryptedData = null;
        try {
            if (sourceKey == null) throw new Exception("veri tabanı hatasi");

            encryptedData = Crypto.ecdh.encrypt(sourceKey, targetKey, chunk);
            if (encryptedData == null) throw new Exception("ECDH secret is not generated");

        } catch (Exception e) {
            Log.d("!!!", "getEncryptedECDH HATASI " + e.getMessage());
        }
        return encryptedData;
    }

    /**
     * onChunkReady gets the part number, the total and the encrypted text in that order;
     * onFinished gets "done".
     */
    public interface UploadListener {
        void onChunkReady(String chunk, String part, String encrypted);

        void onFinished(String part);
    }
}
