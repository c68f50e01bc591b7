/*
 * Receives settings results, each call carrying settings or an exception.
 */
package app.chat;

public interface GlobalSettingsListener {

    void onSettingsLoaded(GlobalSettings settings,Exception exception);

    void onSettingsFailed(GlobalSettings settings,Exception exception);
}
