package app.chat;

/**
 * Hears how many people are in the call's conference room, this device included.
 */
public interface CallStatusListener {
    void onCallStateChanged(int callState);
}
