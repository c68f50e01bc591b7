/*
 * Logs, under its class name as tag, which of the three connection callbacks the base class chose.
 */
package com.melvarex.dev.connectivity;

import android.util.Log;

public class NetworkReceiver extends AbstractNetworkReceiver {

    private static final String TAG = NetworkReceiver.class.getName();

    @Override
    public void onNoNetwork() {
        Log.d(TAG, "noNetwork");
    }

    @Override
    public void onMobileNetwork() {
        Log.d(TAG, "mobileNetwork");
    }

    @Override
    public void onWifiNetwork() {
        Log.d(TAG, "WIFINetwork");
    }
}
