/*
 * Calls ChatDatabase.deleteFileParts in the background on a database handle the caller has already
 * opened. It returns null and does not override onPostExecute, so callers get no completion
 * signal.
 */
package app.chat;

import android.content.Context;
import android.os.AsyncTask;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Runs the file part cleanup of the chat database in the background.
 */
class DatabaseCompactTask extends AsyncTask<String, Void, String> {

    private Context context;
    private SQLiteDatabase database;

    public DatabaseCompactTask(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
    }

    @Override
    protected String doInBackground(String... strings) {
        long begin = System.currentTimeMillis();
        ChatDatabase.getInstance(context).deleteFileParts(this.database);
        return null;
    }
}
