/*
 * Keeps the latest SettingsState and passes changes on to registered SettingsListeners. The
 * constructor gets a Connection for the given User from ConnectionFactory. getClient lazily
 * registers a SettingsCallback whose onAttachmentChanged feeds applySettings, then asks for the
 * global settings. applySettings and updateSettings store the state first and then call onApplied
 * or onUpdated on each listener.
 */
package app.chat;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class NotificationHandler {
    private Connection provider;
    public SettingsCallback client;
    private User config;
    /**
     * This is a plain ArrayList, so the same listener can be added twice, and remove drops only
     * its first occurrence.
     */
    private List<SettingsListener> listeners = new ArrayList<>();
    private SettingsState currentSettings;
    private Context context;


    public NotificationHandler(User config, Context context) {
        provider = ConnectionFactory.getInstance(context).createManager(context, config);
        this.context = context;
        this.config = config;

    }

    /**
     * Synchronized so that concurrent first calls create and register only one callback.
     * reportGlobalSettings is sent only on that first call, because client is non-null afterwards.
     */
    public synchronized SettingsCallback getClient() {
        if (client == null) {
            client = provider.setConversation(new SettingsCallback() {
                @Override
                public void onAttachmentChanged(SettingsState settings, String attachmentId) {
                    super.onAttachmentChanged(settings, attachmentId);
                    applySettings(settings);
                }
            });
            provider.reportGlobalSettings();
        }

        return client;
    }

    private void setSettings(SettingsState attachment) {
        this.currentSettings = attachment;
    }

    public SettingsState getSettings() {
        return currentSettings;
    }

    public void addSettingsListener(SettingsListener listener) {
        Log.v("!!!", "  addJNetSettingsListener called");
        listeners.add(listener);
        Log.i("!!!", "  addJNetSettingsListener with hashCode: " + listener.hashCode() + " added");
    }

    public void removeSettingsListener(SettingsListener listener) {
        Log.v("!!!", "  removeJNetSettingsListener called");
        listeners.remove(listener);
        Log.i("!!!", "  removeJNetSettingsListener with hashCode: " + listener.hashCode() + " added");
    }

    /**
     * The state is stored before dispatch, so a listener calling getSettings during onApplied sees
     * the new value.
     */
    public void applySettings(SettingsState settings) {
        try {
            setSettings(settings);
            dispatchApplied(settings, null);
        } catch (Exception ex) {
            dispatchApplied(null, new ChatException(ex));
        }
    }

    public void updateSettings(SettingsState settings) {
        try {
            setSettings(settings);
            dispatchUpdated(settings, null);
        } catch (Exception ex) {
            dispatchUpdated(null, new ChatException(ex));
        }
    }

    private void dispatchApplied(SettingsState settings, ChatException status) {
        if (settings != null) {
            // Listeners are called only when settings is non-null. A listener must not add or
            // remove listeners inside the callback, since the for-each over the ArrayList would
            // throw ConcurrentModificationException.
            for (SettingsListener listener : listeners) {
                listener.onApplied(settings, status);
            }
        }
    }

    private void dispatchUpdated(SettingsState settings, ChatException status) {
        if (settings != null) {
            for (SettingsListener listener : listeners) {
                listener.onUpdated(settings, status);
            }
        }
    }
}
