package app.chat;

/**
 * Listeners of ConnectivityMonitor.
 */
public interface ConnectivityListener {

    /** Told when the default network comes or goes; type is a ConnectivityManager.TYPE_* value. */
    interface Listener {
        void onNetworkChanged(int type, boolean connected, boolean configChange);
    }
}
