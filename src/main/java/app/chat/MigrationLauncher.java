/*
 * Runs the chat database's schema upgrades one after another on a background AsyncTask.
 * runMigrations starts the task, and onPreExecute opens the encrypted database with the logged-in
 * user's password and builds an error handler. doInBackground then calls, in ascending order, each
 * ChatDatabase upgrade step whose version threshold lies above the old version. A failing step
 * reports through the handler, which cancels the task and passes the error to the caller's
 * callback; on success the callback receives the new version as a string.
 */
package app.chat;

import android.content.Context;
import android.os.AsyncTask;

import net.sqlcipher.database.SQLiteDatabase;

public class MigrationLauncher {

    public interface ErrorCallback {
        void onError(Exception e);
    }

    /**
     * o and n are the old and new schema versions. The task is created and executed right away, so
     * each call starts a separate run.
     */
    public static void runMigrations(Context context, int o, int n, ResultCallback3 cb) {
        new MigrationTasks.MigrationTask(context, o, n, cb).execute();
    }

    static class MigrationTasks {

        static class MigrationTask extends AsyncTask {
            SQLiteDatabase database;
            private Context context;
            private ResultCallback3 callback;
            private int oldVersion;
            private int newVersion;
            private ErrorCallback errorHandler;

            private MigrationTask(Context context, int o, int n, ResultCallback3 cb) {
                this.context = context;
                oldVersion = o;
                newVersion = n;
                callback = cb;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                User user = ChatManager.getInstance().getLoggedUser();
                // Opened on the UI thread before doInBackground, so every upgrade step shares this
                // one connection.
                database = ChatDatabase.getInstance(context).getWritableDatabase(user.getPassword());

                // cancel(true) sets the flag checked between steps, so after an error the
                // remaining checked steps are skipped. onSuccess is not reached, because the last
                // check comes right before it.
                errorHandler = new ErrorCallback() {
                    @Override
                    public void onError(Exception e) {
                        MigrationTask.this.cancel(true);
                        MigrationTask.this.callback.onError(e);
                    }
                };
            }

            @Override
            protected Object doInBackground(Object[] objects) {

                // Each threshold is tested against the old version alone. An upgrade from 11 runs
                // the steps for 12, 14, 15, 16, 17 and 18, and an upgrade from 4 runs every step
                // in this order.
                if (oldVersion < 5) {
                    ChatDatabase.getInstance(context).migrateToVersion5(database, oldVersion, newVersion, errorHandler);
                }

                if (isCancelled()) return null;

                if (oldVersion < 6) {
                    ChatDatabase.getInstance(context).createRecipientKeysTable(database, oldVersion, newVersion, errorHandler);
                }

                if (isCancelled()) return null;

                if (oldVersion < 7) {
                    ChatDatabase.getInstance(context).migrateContactsTable(database, oldVersion, newVersion, errorHandler);
                }
                if (oldVersion < 8) {
                    ChatDatabase.getInstance(context).createCallsTable(database, oldVersion, newVersion, errorHandler);
                }

                if (isCancelled()) return null;

                if (oldVersion < 9) {
                    ChatDatabase.getInstance(context).upgradeToVersion9(database, oldVersion, newVersion, errorHandler);
                }

                if (isCancelled()) return null;

                if (oldVersion < 10) {
                    ChatDatabase.getInstance(context).createGlobalSettingsTable(database, oldVersion, newVersion, errorHandler);
                }

                if (isCancelled()) return null;

                if (oldVersion < 11) {
                    ChatDatabase.getInstance(context).migrateUserProfileTable(database, oldVersion, newVersion, errorHandler);
                }

                if (isCancelled()) return null;

                if (oldVersion < 12) {
                    ChatDatabase.getInstance(context).addFileCreateDateColumn(database, oldVersion, newVersion, errorHandler);
                }

                if (isCancelled()) return null;

                if (oldVersion < 14) {
                    ChatDatabase.getInstance(context).upgradeTo14(database, oldVersion, newVersion, errorHandler);
                }

                if (isCancelled()) return null;

                if (oldVersion < 15) {
                    ChatDatabase.getInstance(context).upgradeTo15(database, oldVersion, newVersion, errorHandler);
                }

                if (isCancelled()) return null;

                if (oldVersion < 16) {
                    ChatDatabase.getInstance(context).upgradeTo16(database, oldVersion, newVersion, errorHandler);
                }

                if (isCancelled()) return null;

                if (oldVersion < 17) {
                    ChatDatabase.getInstance(context).upgradeTo17(database, oldVersion, newVersion, errorHandler);
                }

                if (isCancelled()) return null;

                if (oldVersion < 18) {
                    ChatDatabase.getInstance(context).upgradeTo18(database, oldVersion, newVersion, errorHandler);
                }

                if (isCancelled()) return null;

                // Reached only when no step cancelled the task; this call runs on the background
                // thread, not the UI thread.
                callback.onSuccess(String.valueOf(newVersion));

                return null;
            }
        }
    }
}
