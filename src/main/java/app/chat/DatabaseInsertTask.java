/*
 * Hands file data, its key and IV bytes and a table name to ChatDatabase.updateFileData in the
 * background. The writable database is opened with the session password in onPreExecute, and the
 * resulting index goes to the listener.
 */
package app.chat;

import android.content.Context;
import android.os.AsyncTask;

import net.sqlcipher.database.SQLiteDatabase;

class DatabaseInsertTask extends AsyncTask<Context, Void, Integer> {

    private User session;
    private Context context;
    private String data;
    /**
     * The constructor keeps the caller's arrays, so changing them before the task runs changes
     * what is passed on.
     */
    private byte[] keyBytes, ivBytes;
    private SQLiteDatabase database;
    private IndexListener2 resultListener;
    private String tableName;

    DatabaseInsertTask(Context context, User session, String data, byte[] keyBytes, byte[] ivBytes, String tableName, IndexListener2 listener) {
        this.context = context;
        this.session = session;
        this.keyBytes = keyBytes;
        this.ivBytes = ivBytes;
        this.data = data;
        this.resultListener = listener;
        this.tableName = tableName;
    }

    @Override
    protected void onPreExecute() {
        database = ChatDatabase.getInstance(context).getWritableDatabase(session.getPassword());
    }

    @Override
    protected Integer doInBackground(Context... contexts) {
        return ChatDatabase.getInstance(context).updateFileData(database, data, keyBytes, ivBytes, tableName);
    }

    @Override
    protected void onPostExecute(Integer result) {
        notifyResult(result);
    }

    /**
     * A null listener is allowed here and the result is then dropped. A result of -1 counts as
     * deselected.
     */
    protected void notifyResult(Integer id) {
        if (resultListener != null) {
            if (id == -1) {
                resultListener.onIndexDeselected(id);
            } else {
                resultListener.onIndexSelected(id);
            }
        }
    }
}
