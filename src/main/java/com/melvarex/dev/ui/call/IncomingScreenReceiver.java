/*
 * Mutes the ring stream when the screen turns off, but only when zen_mode reads 0. A screen-on
 * event does nothing. IncomingCallService registers this receiver while a call rings and unmutes
 * the ring in onDestroy.
 */
package com.melvarex.dev.ui.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;

public class IncomingScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            try {

                // A missing zen_mode setting throws and leaves the ring stream unchanged.
                int zenMode = Settings.Global.getInt(context.getContentResolver(),"zen_mode");
                if(zenMode==0) {
                    audioManager.setStreamMute(AudioManager.STREAM_RING, true);
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

        }
    }
}
