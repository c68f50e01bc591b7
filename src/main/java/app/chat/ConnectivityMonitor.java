package app.chat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

/**
 * Watches the device's default network and tells listeners, on the main thread, when it is
 * connected or lost.
 */
public class ConnectivityMonitor {

    private static ConnectivityMonitor instance;
    private final ConnectivityManager connectivityManager;

    private ConnectivityMonitor(Context context) {
        this.connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static synchronized ConnectivityMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectivityMonitor(context);
        }
        return instance;
    }

    /** Registers a check that tells the listener; it stays until removeDefaultCheck is handed it. */
    public ConnectivityManager.NetworkCallback addDefaultCheck(final ConnectivityListener.Listener listener) {
        ConnectivityManager.NetworkCallback check = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                NetworkInfo info = connectivityManager.getNetworkInfo(network);
                listener.onNetworkChanged(info != null ? info.getType() : -1, true, false);
            }

            @Override
            public void onLost(Network network) {
                listener.onNetworkChanged(-1, false, false);
            }
        };
        connectivityManager.registerDefaultNetworkCallback(check, new Handler(Looper.getMainLooper()));
        return check;
    }

    /** Unregisters a check that addDefaultCheck returned; null is ignored. */
    public void removeDefaultCheck(ConnectivityManager.NetworkCallback check) {
        if (check != null) {
            connectivityManager.unregisterNetworkCallback(check);
        }
    }
}
