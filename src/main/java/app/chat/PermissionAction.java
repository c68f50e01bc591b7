package app.chat;

/**
 * The two buttons of PermissionUtils.showPermissionDialogWithCallback.
 */
public interface PermissionAction {

    /** The settings button was tapped; the app's settings page opens next. */
    void onSettingsClicked();

    /** The dismiss button was tapped. */
    void onDismissClicked();
}
