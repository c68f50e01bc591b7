package com.melvarex.dev;

import app.chat.Account;
import app.chat.AppManager;
import app.chat.Lifecycle;
import app.chat.OnLifecycleEvent;
import app.chat.SearchViewListener;

import android.util.Log;

/**
 * Registered on the process lifecycle in AppContext.onCreate. The annotated methods fire when the
 * app enters or leaves the foreground.
 */
public class AppLifecycleObserver implements SearchViewListener {

    public static final String className = AppLifecycleObserver.class.getName();

    /**
     * With a logged-in user, syncs groups, then cancels pending restart jobs. Any exception here
     * is dropped silently.
     */
    @OnLifecycleEvent(value = Lifecycle.Event.ON_START)
    public void onEnterForeground() {
        try {
            Log.d("@@@","onEnterForeground tum restartapp isleri iptal edildi");
            // get user data from session
            Account user = AppManager.getInstance().getLoggedUser();
            if (user != null) {
                AppManager.getInstance().syncGroups();
                if(AppManager.getInstance() != null)
                {
                    AppManager.getInstance().getFileHandler().cancelRestartJobs();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * A restart job is scheduled only for a logged-in user whose account reports isLocked().
     */
    @OnLifecycleEvent(value = Lifecycle.Event.ON_STOP)
    public void onEnterBackground() {
        try {
            Log.d("@@@","onEnterBackground restart isi verildi.");
            Account user = AppManager.getInstance().getLoggedUser();
            if (user != null && user.isLocked() && AppManager.getInstance() != null)
                AppManager.getInstance().getFileHandler().scheduleRestartJob();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
