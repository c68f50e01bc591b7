/*
 * Listens for the system shutdown broadcast and, when ChatManager returns an instance, calls
 * shutdown on its file handler. Other actions are ignored, and any exception from the shutdown is
 * caught and printed so it does not leave onReceive.
 */
package com.melvarex.dev.core.receivers;

import app.chat.ChatManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ShutdownReceiver extends BroadcastReceiver {
    private static final String TAG = ShutdownReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SHUTDOWN.equals(action)) {
            Log.i(TAG, "System shutting down");
            try {
                if (ChatManager.getInstance() != null)
                    ChatManager.getInstance().getFileHandler().shutdown();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }
}
