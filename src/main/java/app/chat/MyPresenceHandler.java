/*
 * Manages an online flag and a presence callback on a Connection created for the given userId.
 * getPresenceListener registers the callback once and sets the connection online; disconnect, or
 * shutdown, clears the listener list, sets it offline and unregisters the callback, so the next
 * getPresenceListener goes online again. Listeners are kept without duplicates. It also schedules
 * and cancels a single named WorkManager job that runs RestartAppWork.
 */
package app.chat;

import android.content.Context;
import android.util.Log;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.melvarex.dev.workmanager.workers.RestartAppWork;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MyPresenceHandler {

    /**
     * Unique work name shared by scheduleRestartJob and cancelRestartJobs, so both act on the same
     * single job.
     */
    private static final String RESTART_WORK = "restart_app";

    private Connection connection;

    private Context context;

    String userId=null;

    private PresenceCallback presenceListener;

    private List<MyPresenceListener> presenceListeners=new ArrayList<>();

    public MyPresenceHandler(String provider, String type, String userId, Context context) {

        ConnectionFactory connectionFactory = ConnectionFactory.getExistingInstance();
        connection=connectionFactory.createManagerForRecipient(context, userId);
        this.context = context;
    }

    /**
     * Schedules RestartAppWork, which ends the process, one minute from now; a newer schedule
     * replaces a pending one.
     */
    public void scheduleRestartJob() {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(RestartAppWork.class)
                .setInitialDelay(1, TimeUnit.MINUTES).build();
        WorkManager.getInstance(context).enqueueUniqueWork(RESTART_WORK, ExistingWorkPolicy.REPLACE, request);
    }

    /**
     * Cancels the pending job under that name, if any; nothing happens when none is queued.
     */
    public void cancelRestartJobs() {
        WorkManager.getInstance(context).cancelUniqueWork(RESTART_WORK);
    }

    /**
     * Duplicates are skipped, judged by the listener's equals, so adding twice stores it once.
     */
    public void addPresenceListener(MyPresenceListener presenceListener) {

        if(!hasPresenceListener(presenceListener)) {

            presenceListeners.add(presenceListener);
        }
    }

    public void removePresenceListener(MyPresenceListener presenceListener) {

        if(hasPresenceListener(presenceListener)) {

            presenceListeners.remove(presenceListener);
        }
    }

    public boolean hasPresenceListener(MyPresenceListener presenceListener) {

        if(presenceListeners == null) return false;

        if(presenceListeners.size()==0) return false;

        return presenceListeners.contains(presenceListener);
    }


    /**
     * A listener already present is removed and re-added, which moves it to the end of the list;
     * otherwise this behaves like addPresenceListener.
     */
    public void upsertPresenceListener(MyPresenceListener presenceListener)  {

        if(presenceListeners.contains(presenceListener)) {

            this.removePresenceListener(presenceListener);

            this.addPresenceListener(presenceListener);

            Log.i("ORBIT_MY_PRESENCE", "MyPresenceHandler.upsertPresenceListener: myPresenceListener with hashCode: "+presenceListener.hashCode()+" updated");

        } else {

            this.addPresenceListener(presenceListener);

            Log.i("ORBIT_MY_PRESENCE", "MyPresenceHandler.upsertPresenceListener:  myPresenceListener with hashCode: "+presenceListener.hashCode()+" added");
        }
    }


    /**
     * Registers with the connection only while presenceListener is null, so setOnline(1) runs on
     * the first call and on the first call after disconnect, not on every call. The registered
     * callback overrides nothing.
     */
    public PresenceCallback getPresenceListener() {

        if(presenceListener==null) {
            this.presenceListener=connection.setPresence(new PresenceCallback() {

            });
            this.connection.setOnline(1);
        }

        return presenceListener;
    }


    /** On device shutdown the user goes offline, as disconnect does. */
    public void shutdown() {
        disconnect();
    }

    /**
     * Order: clear listeners, set offline, then unregister the callback and null it, so a later
     * getPresenceListener registers again and sets online.
     */
    public void disconnect() {

        if(this.presenceListeners != null) {

            if (this.presenceListeners.size() > 0) {

                this.presenceListeners.clear();

                Log.d("ORBIT_MY_PRESENCE", "MyPresenceHandler.disconnect: myPresenceListeners has been cleared.");
            }
        }

        this.connection.setOnline(0);

        if(this.connection !=null && this.presenceListener !=null) {

            this.connection.clearPresence(this.presenceListener);

            this.presenceListener = null;
        }
    }
}
