/*
 * Notified by NotificationHandler after settings are applied from the connection or set directly.
 */
package app.chat;

public interface SettingsListener {
    void onApplied(SettingsState settings, Exception exception);

    void onUpdated(SettingsState settings, Exception exception);
}
