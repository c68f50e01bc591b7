/*
 * Routes call audio and forwards headset changes to the listener. The constructor registers a
 * receiver for wired-headset plugs and Bluetooth headset connection changes and passes each change
 * to the listener; release unregisters it and turns SCO and the speaker off, so each router is
 * released once. routeAudio sets SCO and the speakerphone for the chosen route. The speaker and
 * Bluetooth flags are only values the caller stores and reads back.
 */
package app.chat;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Routes call audio to the speaker, the earpiece, wired headphones or a Bluetooth headset, sets
 * the audio mode, and tells its listener when headphones or a Bluetooth headset are connected or
 * disconnected.
 */
public class AudioRouter {

    private final Context context;
    private final AudioDeviceListener listener;
    private final AudioManager audioManager;
    private boolean speakerOn;
    private boolean bluetoothOn;

    private final BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                // The "state" extra is 1 when plugged in; a missing extra defaults to 0 and counts
                // as unplugged.
                listener.onHeadphonesChanged(intent.getIntExtra("state", 0) == 1);
            } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                // The in-between connecting and disconnecting states are ignored, so the listener
                // hears only the final ones; a missing extra counts as disconnected.
                if (state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_DISCONNECTED) {
                    listener.onBluetoothChanged(state == BluetoothProfile.STATE_CONNECTED);
                }
            }
        }
    };

    public AudioRouter(Context context, AudioDeviceListener listener) {
        this.context = context;
        this.listener = listener;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        // The receiver stays registered until release.
        context.registerReceiver(deviceReceiver, filter);
    }

    /** One of AudioManager's modes: 0 normal, 1 ringtone, 2 in call, 3 in communication. */
    public void setAudioMode(int mode) {
        audioManager.setMode(mode);
    }

    /** route: "SPEAKER", "EARPIECE", "HEADPHONES" or "BLUETOOTH". */
    public void routeAudio(String route) {
        // Every other route takes the same path. For example, "EARPIECE" and "HEADPHONES" both
        // stop SCO and turn the speaker off.
        boolean bluetooth = route.equals("BLUETOOTH");
        if (bluetooth) {
            audioManager.startBluetoothSco();
        } else {
            audioManager.stopBluetoothSco();
        }
        audioManager.setBluetoothScoOn(bluetooth);
        audioManager.setSpeakerphoneOn(route.equals("SPEAKER"));
    }

    /**
     * This reflects only setSpeakerOn, not the last routeAudio call.
     */
    public boolean isSpeakerOn() {
        return speakerOn;
    }

    public void setSpeakerOn(boolean on) {
        speakerOn = on;
    }

    public boolean isBluetoothOn() {
        return bluetoothOn;
    }

    public void setBluetoothOn(boolean on) {
        bluetoothOn = on;
    }

    public void release() {
        context.unregisterReceiver(deviceReceiver);
        // Leaves audio with SCO stopped and the speaker off for whatever plays next.
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        audioManager.setSpeakerphoneOn(false);
    }
}
