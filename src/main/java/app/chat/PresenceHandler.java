/*
 * Watches one user's presence through a Connection created for userId and passes each update to
 * registered PresenceListeners. subscribePresence registers the update callback, starts a check
 * for userId and prepares the refresh task; unsubscribePresence stops the connection's polling.
 * startRefresh posts that task once to the Handler, where it calls sendWriting, and stopRefresh
 * removes it if it has not run yet.
 */
package app.chat;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PresenceHandler {

    private Connection connection;

    private Handler handler;

    String userId;

    private PresenceUpdateCallback presenceCallback;

    /**
     * Null until subscribePresence runs, so startRefresh and stopRefresh must come after it.
     */
    private Runnable refreshRunnable;

    private List<PresenceListener> presenceListeners=new ArrayList<>();

    public PresenceHandler(String provider, String userId, Context context) {

        // The result is unused; the call throws NullPointerException if getLoggedUser returns
        // null, before any connection is created.
        ChatManager.getInstance().getLoggedUser().getEmail();

        this.userId=userId;

        ConnectionFactory connectionFactory = ConnectionFactory.getExistingInstance();

        connection=connectionFactory.createManagerForRecipient(context, userId);

        // The no-argument Handler binds to the constructing thread's Looper, so this constructor
        // must run on a thread that has one, such as the main thread; the refresh task runs on
        // that thread.
        this.handler = new Handler();
    }

    /**
     * Skips duplicates judged by equals, so each listener is notified once per update.
     */
    public void addPresenceListener(PresenceListener presenceListener) {

        if(!hasPresenceListener(presenceListener)) {

            this.presenceListeners.add(presenceListener);
        }
    }

    public void removePresenceListener(PresenceListener presenceListener) {

        if(hasPresenceListener(presenceListener)) {

            this.presenceListeners.remove(presenceListener);
        }
    }

    public boolean hasPresenceListener(PresenceListener presenceListener) {

        if(presenceListeners == null) return false;

        if(presenceListeners.size()==0) return false;

        return presenceListeners.contains(presenceListener);
    }

    /**
     * Re-adding an existing listener moves it to the end of the list, so it is notified after the
     * others in each loop.
     */
    public void upsertPresenceListener(PresenceListener presenceListener)  {

        if(presenceListeners.contains(presenceListener)) {

            this.removePresenceListener(presenceListener);

            this.addPresenceListener(presenceListener);

            Log.i("ORBIT_USER_PRESENCE", "PresenceHandler.upsertPresenceListener: PresenceListener with hashCode: "+presenceListener.hashCode()+" updated");


        } else {

            this.addPresenceListener(presenceListener);

            Log.i("ORBIT_USER_PRESENCE", "PresenceHandler.upsertPresenceListener:  PresenceListener with hashCode: "+presenceListener.hashCode()+" added");
        }
    }

    /**
     * Each call registers a new callback and replaces presenceCallback and refreshRunnable, so a
     * stopRefresh after a second subscribe removes only the newer task.
     */
    public PresenceUpdateCallback subscribePresence() {

        presenceCallback=connection.setHandler(new PresenceUpdateCallback() {

                                                   @Override
                                                   public void onResult(UserPresence presence) {

                                                       // Defaults used when a getter throws: last seen -1,
                                                       // offline and not typing. A failure in one getter
                                                       // leaves the others unaffected.
                                                       long lastSeen=-1;

                                                       try {
                                                           lastSeen = presence.getLastSeen();

                                                       } catch (Exception e) {
                                                           Log.d("!!!", "last seen fetch edilemiyor "+e.getMessage());
                                                       }

                                                       boolean online=false;

                                                       try {
                                                           // Only the value 1 means online; 0, 2 or any other
                                                           // value gives false.
                                                           if (presence.getOnline() == 1) {
                                                               online = true;
                                                           } else {
                                                               online = false;
                                                           }

                                                       } catch (Exception e) {
                                                           Log.d("!!!", "online fetch edemiyor");
                                                       }

                                                       boolean isTyping=false;

                                                       try {
                                                           if (presence.isTyping()) {
                                                               Log.d("!!!", "YAZIYOR");
                                                               isTyping = true;
                                                           } else {
                                                               isTyping = false;
                                                           }

                                                       } catch (Exception e) {
                                                           Log.d("!!!", "yaziyor alamiyor");
                                                       }

                                                       // Listeners receive all online changes first, then
                                                       // all last-seen values, then all typing flags; with
                                                       // listeners A and B the calls run A online, B
                                                       // online, A last seen, B last seen, A typing, B
                                                       // typing. Every update reports all three, whether or
                                                       // not they changed.
                                                       if(presenceListeners!=null) {
                                                           if (presenceListeners.size() > 0) {
                                                               for (PresenceListener listener : presenceListeners) {
                                                                   listener.onOnlineChanged(online);
                                                               }

                                                               for (PresenceListener listener : presenceListeners) {
                                                                   listener.onLastSeenReceived(lastSeen);
                                                               }

                                                               for (PresenceListener listener : presenceListeners) {
                                                                   listener.onTypingChanged(isTyping);
                                                               }

                                                           }
                                                       }
                                                   }});

        // Passes the just-registered callback, so results of this check go through the same
        // listener fan-out.
        connection.checkOnline(userId, presenceCallback);

        // Does not repost itself, so each startRefresh leads to one sendWriting call.
        refreshRunnable = new Runnable() {

            @Override
            public void run() {
                connection.sendWriting();
            }
        };

        return presenceCallback;

    }

    /**
     * Stops polling only; the callback, listeners and any posted refresh task are left in place.
     */
    public void unsubscribePresence() {
        connection.stopPolling();
    }

    public Connection getConnection() {
        return this.connection;
    }

    public void startRefresh() {
        this.handler.post(refreshRunnable);
    }

    public void stopRefresh() {
        this.handler.removeCallbacks(refreshRunnable);
    }
}
