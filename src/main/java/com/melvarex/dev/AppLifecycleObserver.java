/*
 * Reacts to the whole app moving to the foreground or background, for a logged-in user. On start
 * it calls the presence listener getter, syncs groups and cancels restart jobs. On stop it
 * disconnects, and for a locked user it also schedules a restart job. Both handlers run inside try
 * blocks, so exceptions from ChatManager never reach the lifecycle dispatch.
 */
package com.melvarex.dev;

import app.chat.User;
import app.chat.ChatManager;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public class AppLifecycleObserver implements LifecycleObserver {

    public static final String className = AppLifecycleObserver.class.getName();

    /**
     * Runs when ProcessLifecycleOwner reports ON_START, which comes from the registration in
     * AppContext.onCreate.
     */
    @OnLifecycleEvent(value = Lifecycle.Event.ON_START)
    public void onEnterForeground() {
        try {
            Log.d("@@@","onEnterForeground tum restartapp isleri iptal edildi");
            // get user data from session
            User user = ChatManager.getInstance().getLoggedUser();
            if (user != null) {
                // The server shows me online while the app is in the foreground.
                ChatManager.getInstance().getFileHandler().getPresenceListener();
                // Groups are synced on each return to the foreground, after the presence listener
                // is obtained.
                ChatManager.getInstance().syncGroups();
                if(ChatManager.getInstance() != null)
                {
                    ChatManager.getInstance().getFileHandler().cancelRestartJobs();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs on process-wide ON_STOP.
     */
    @OnLifecycleEvent(value = Lifecycle.Event.ON_STOP)
    public void onEnterBackground() {
        try {
            Log.d("@@@","onEnterBackground restart isi verildi.");
            User user = ChatManager.getInstance().getLoggedUser();
            // The server shows me offline while the app is in the background.
            if (user != null)
                ChatManager.getInstance().getFileHandler().disconnect();
            // The restart job is scheduled only for a locked user, and only after the disconnect
            // above.
            if (user != null && user.isLocked() && ChatManager.getInstance() != null)
                ChatManager.getInstance().getFileHandler().scheduleRestartJob();
        } catch (Exception e) {
            // Unlike onEnterForeground, whose catch block is empty, failures here print a stack
            // trace.
            e.printStackTrace();
        }
    }
}
