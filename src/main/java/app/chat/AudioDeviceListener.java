package app.chat;

/**
 * Hears a Bluetooth headset or wired headphones come and go during a call.
 */
public interface AudioDeviceListener {
    void onBluetoothChanged(boolean available);

    void onHeadphonesChanged(boolean available);
}
