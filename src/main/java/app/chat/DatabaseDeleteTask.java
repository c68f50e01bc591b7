/*
 * Opens the writable chat database with the session password on the calling thread before the task
 * runs. It then passes the conversation to updateMessageD1 in the background and reports the
 * returned index through IndexListener2 on the UI thread.
 */
package app.chat;

import android.content.Context;
import android.os.AsyncTask;

import net.sqlcipher.database.SQLiteDatabase;

class DatabaseDeleteTask extends AsyncTask<Context, Void, Integer> {

    private User session;
    private Context context;
    private Message conversation;
    private SQLiteDatabase database;
    private IndexListener2 resultListener;

    DatabaseDeleteTask(Context context, User session, Message conversation, IndexListener2 listener) {
        this.context = context;
        this.session = session;
        this.conversation = conversation;
        this.resultListener = listener;
    }

    @Override
    protected void onPreExecute() {
        database = ChatDatabase.getInstance(context).getWritableDatabase(session.getPassword());
    }

    @Override
    protected Integer doInBackground(Context... contexts) {
        return ChatDatabase.getInstance(context).updateMessageD1(database, this.conversation);
    }

    @Override
    protected void onPostExecute(Integer result) {
        notifyResult(result);
    }

    /**
     * A result of -1 goes to onIndexDeselected; any other value, 0 included, goes to
     * onIndexSelected. The listener must not be null.
     */
    protected void notifyResult(Integer id) {
        if (id == -1) {
            resultListener.onIndexDeselected(id);
        } else {
            resultListener.onIndexSelected(id);
        }
    }
}
