/*
 * Plays the sounds and vibrations of a call: the default ringtone looping with long vibration for
 * an incoming call, a bundled looping tone for a new call during an ongoing one, and bundled
 * outgoing and busy tones whose audio usage follows the call type. Only the latest Ringtone and
 * Vibrator are kept in fields, and these are what stopAll, cancelVibration and stopCall act on. A
 * caller must therefore stop the current sound before starting another for the stop methods to
 * reach it. Every play and vibrate method catches and logs its exceptions instead of throwing.
 */
package app.chat;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

public class CallSoundPlayer {
    private Context context;
    private Vibrator vibrator;
    /**
     * Timings in milliseconds, starting with an off phase: wait 0, vibrate 1000, pause 1000,
     * vibrate 1000, pause 1000. Passed with repeat index 0, the whole cycle loops until cancelled.
     */
    private long[] incomingPattern = {0, 1000, 1000, 1000, 1000};
    /**
     * Wait 0, buzz 100, pause 100, buzz 100, pause 1300 gives two short pulses in every 1.6-second
     * cycle.
     */
    private long[] outgoingPattern = {0, 100, 100, 100, 1300};
    private AudioAttributes audioAttributes;
    public Ringtone ringtone;
    private static CallSoundPlayer instance;

    public CallSoundPlayer(Context context) {
        this.context = context;
    }

    /**
     * The first caller's context is kept for the singleton's lifetime, and later context arguments
     * are ignored.
     */
    public static CallSoundPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new CallSoundPlayer(context);
        }
        return instance;
    }

    public void playIncomingSound() {
        Log.e("CallSoundSingleton", "playIncomingSound: ");
        try {
            vibrator = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Repeat index 0 restarts the waveform from its first element, so vibration
                // continues until cancelVibration, stopAll or stopCall runs.
                vibrator.vibrate(VibrationEffect.createWaveform(incomingPattern, 0));
            } else {
                vibrator.vibrate(incomingPattern, 0);
            }
            Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringtone = RingtoneManager.getRingtone(context, defaultRingtoneUri);
            // setLooping exists only from API 28; on earlier versions the ringtone plays once.
            if (Build.VERSION.SDK_INT >= 28) {
                ringtone.setLooping(true);
            }
            ringtone.play();
        } catch (Exception e) {
            Log.e("CallSoundSingleton", "catch: " + e.getLocalizedMessage());
        }
    }

    public void playNewCallSound() {
        Log.e("CallSoundSingleton", "playNewCallSound: ");
        try {
            vibrator = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(incomingPattern, 0));
            } else {
                vibrator.vibrate(incomingPattern, 0);
            }
            // Points at a raw resource bundled with the app rather than at the system ringtone.
            Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/call_new_while_ongoing_call");
            ringtone = RingtoneManager.getRingtone(context, uri);
            if (Build.VERSION.SDK_INT >= 28) {
                ringtone.setLooping(true);
            }
            ringtone.play();
        } catch (Exception e) {
            Log.e("CallSoundSingleton", "catch: " + e.getLocalizedMessage());
        }
    }

    public void playOutgoingSound(String callType) {
        Log.e("CallSoundSingleton", "playOutgoingSound: ");
        try {
            Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/call_outgoing");
            ringtone = RingtoneManager.getRingtone(context, uri);
            if (Build.VERSION.SDK_INT >= 28) {
                ringtone.setLooping(true);
            }
            // callType must be non-null; audio uses voice-communication usage, and every other
            // value uses media usage.
            if (callType.equals("audio")) {
                audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .build();
                ringtone.setAudioAttributes(audioAttributes);
            } else {
                audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build();
                ringtone.setAudioAttributes(audioAttributes);
            }
            ringtone.play();
        } catch (Exception e) {
            Log.e("CallSoundSingleton", "catch: " + e.getLocalizedMessage());
        }
    }

    public void playBusySound(String callType) {
        Log.e("CallSoundSingleton", "playBusySound: ");
        try {
            // Stops the current tone before the field is replaced. If no ringtone has been created
            // yet, the null dereference is caught and logged, and the busy tone does not play.
            ringtone.stop();
            Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/call_busy");
            ringtone = RingtoneManager.getRingtone(context, uri);
            if (Build.VERSION.SDK_INT >= 28) {
                ringtone.setLooping(true);
            }
            if (callType.equals("audio")) {
                audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .build();
                ringtone.setAudioAttributes(audioAttributes);
            } else {
                audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build();
                ringtone.setAudioAttributes(audioAttributes);
            }
            ringtone.play();
        } catch (Exception e) {
            Log.e("CallSoundSingleton", "catch: " + e.getLocalizedMessage());
        }
    }

    public void vibrateShort() {
        try {
            vibrator = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A single 200 ms pulse at default amplitude that does not repeat.
                vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(200);
            }
        } catch (Exception e) {
            Log.e("CallSoundSingleton", "catch: " + e.getLocalizedMessage());
        }
    }

    public void vibratePattern() {
        try {
            vibrator = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(outgoingPattern, 0));
            } else {
                vibrator.vibrate(outgoingPattern, 0);
            }
        } catch (Exception e) {
            Log.e("CallSoundSingleton", "catch: " + e.getLocalizedMessage());
        }
    }

    public void cancelVibration() {
        // The field stays null until one of the vibrate or incoming methods has run.
        if (vibrator != null) vibrator.cancel();
    }

    public void stopAll() {
        if (ringtone != null) ringtone.stop();
        if (vibrator != null) vibrator.cancel();
    }

    public void stopCall(String roomName) {
        Log.e("CallSoundSingleton", "stop: ");

        // The id is the hash of "call_" plus the given room name; that notification is cancelled
        // before vibration and ringtone are stopped.
        int uniqueID = ("call_" + roomName).hashCode();
        CallNotifier.getInstance().removeNotification(context, uniqueID);
        if (vibrator != null) vibrator.cancel();
        if (ringtone != null) ringtone.stop();
    }

}
