package app.chat;

import android.content.Context;

import com.melvarex.dev.connectivity.AbstractNetworkReceiver;

/**
 * Whether wifi or mobile data is connected, as AbstractNetworkReceiver sees it.
 */
public class NetworkUtils {

    public static boolean isOnline(Context context) {
        return AbstractNetworkReceiver.isNetworkConnected(context);
    }
}
