/*
 * Holds two mutable flags, enabled and notify, both false until set. NotificationHandler stores
 * instances and hands them to its listeners.
 */
package app.chat;

public class SettingsState {

    private boolean enabled = false;
    private boolean notify = false;

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    public boolean getNotify() {
        return notify;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }
}
