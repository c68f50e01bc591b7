package app.chat;

import android.content.Context;

/**
 * NotificationHandler under the name ChatManager gives it: the app settings (SettingsState) and
 * their listeners.
 */
public class SettingsManager extends NotificationHandler {

    public SettingsManager(User config, Context context) {
        super(config, context);
    }

    /** Registers the settings client and reports the current settings (as getClient). */
    public void start() {
        getClient();
    }
}
