package app.chat;

/**
 * Receives an on/off state, such as whether the internet can be reached.
 */
public interface ToggleListener {
    void onToggle(boolean enabled);
}
