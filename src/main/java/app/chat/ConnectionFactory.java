/*
 * Keeps one process-wide factory holding the Context from the first getInstance call, and builds
 * Connection objects through Connection's three constructors.
 */
package app.chat;

import android.content.Context;
import android.util.Log;

public class ConnectionFactory {

    private static ConnectionFactory instance;
    private Context context;
    private ConnectionFactory(Context context) {
        this.context = context;
    }

    /**
     * Lazily creates the singleton; a context passed on later calls is ignored, and each call logs
     * the instance hash so logs show whether the same factory came back.
     */
    public static ConnectionFactory getInstance(Context context) {
        Log.d("!!!","Yildiz Authentication getInstance");
        if (instance == null) {
            instance = new ConnectionFactory(context);
            Log.d("!!!","creating new YildizFirebase instance");
        } else {
            Log.d("!!!","YildizFirebase instance already exists");
        }
        Log.d("!!!","mAuth.hashCode() : " + instance.hashCode());
        return instance;
    }

    /**
     * Get the singleton instance if it exists, or return null if it hasn't been created yet
     */
    public static ConnectionFactory getExistingInstance() {
        return instance;
    }

    public  Connection createGroupManager (User log, User client) {
            return new Connection(context, log, client);
        }

    /**
     * Unlike createGroupManager, this and createManagerForRecipient use the context passed in, not
     * the stored one.
     */
    public  Connection createManager (Context context, User log) {
        return new Connection(context, log);
    }

    public Connection createManagerForRecipient(Context context, String s) {
        return new Connection(context, s);
    }
}
