/*
 * Keeps the current GlobalSettings in memory and fans changes out to registered listeners.
 * getSettingsCallback, or start, registers a SettingsCallback with the connection once; each
 * onReminderChanged from it goes through applySettings, which stores the settings and calls
 * onSettingsLoaded on each listener. syncSettings stores settings and calls onSettingsFailed
 * instead, and saveSettings writes to the encrypted database without touching memory or listeners.
 */
package app.chat;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class GlobalSettingsHandler {

    /**
     * Plain ArrayList without locking; duplicates are allowed, so a listener added twice is
     * notified twice.
     */
    private List<GlobalSettingsListener> settingsListeners=new ArrayList<>();

    private Connection connection;

    public SettingsCallback settingsCallback;

    private GlobalSettings settings=new GlobalSettings();

    private Context context;

    private User config;

    public GlobalSettingsHandler(User config, Context context) {
        ConnectionFactory connectionFactory = ConnectionFactory.getInstance(context);
        connection = connectionFactory.createManager(context, config);

        this.context=context;

        this.config=config;
    }

    /**
     * Synchronized so concurrent first calls register only one callback; later calls return the
     * stored one without contacting the connection.
     */
    synchronized public SettingsCallback getSettingsCallback() {

        if(settingsCallback==null) {

            settingsCallback=connection.setConversation(new SettingsCallback() {

                @Override
                public void onReminderChanged(GlobalSettings globalSettings, String permission) {

                    super.onReminderChanged(globalSettings, permission);

                    applySettings(globalSettings);
                }
            });

            this.connection.loadBlocked();
        }

        return this.settingsCallback;
    }

    /** Registers the settings callback and loads the stored settings (as getSettingsCallback). */
    public void start() {
        getSettingsCallback();
    }

    private void setSettings(GlobalSettings settings) {
        this.settings=settings;
    }

    public GlobalSettings getSettings(){
        return this.settings;
    }


    public void addGlobalSettingsListener(GlobalSettingsListener settingsListener) {

        Log.v("!!!","  addGlobalSettingsListener called");

        settingsListeners.add(settingsListener);

        Log.i("!!!","  globalSettingsListener with hashCode: "+settingsListener.hashCode()+" added");
    }

    public void removeGlobalSettingsListener(GlobalSettingsListener settingsListener) {

        Log.v("!!!","  removeGlobalSettingsListener called");

        settingsListeners.remove(settingsListener);

        Log.i("!!!","  removeGlobalSettingsListener with hashCode: "+settingsListener.hashCode()+" added");
    }

    /**
     * Any exception from setSettings or a listener is caught, and then every listener, including
     * those already called, is notified again with null settings and the wrapped ChatException. An
     * exception in that second round propagates.
     */
    public void applySettings(GlobalSettings settings) {

        try {

            setSettings(settings);

            notifySettingsLoaded(settings, null);

        } catch (Exception e) {

            notifySettingsLoaded(null, new ChatException(e));
        }

    }

    public void syncSettings(GlobalSettings settings) {

        // A change made on this device also replaces the stored settings before notifying.
        try {

            setSettings(settings);

            notifySettingsFailed(settings, null);

        } catch (Exception e) {

            notifySettingsFailed(null, new ChatException(e));
        }

    }


    /**
     * A listener that adds or removes listeners from inside its callback makes the for-each loop
     * throw ConcurrentModificationException.
     */
    private void notifySettingsLoaded(GlobalSettings settings, final ChatException e) {

        if(settingsListeners != null) {

            for (GlobalSettingsListener s : settingsListeners) {

                s.onSettingsLoaded(settings, e);
            }
        }
    }

    private void notifySettingsFailed(GlobalSettings settings, final ChatException e) {

        if(settingsListeners != null) {

            for (GlobalSettingsListener s : settingsListeners) {

                s.onSettingsFailed(settings, e);
            }
        }
    }


    /**
     * Opens the SQLCipher database with the config's password on every call and returns
     * addGlobalSetting's result unchanged.
     */
    public Long saveSettings(GlobalSettings settings) {

        SQLiteDatabase db = ChatDatabase.getInstance(context).getWritableDatabase(config.getPassword());

        return ChatDatabase.getInstance(context).addGlobalSetting(db, settings);

    }
}
