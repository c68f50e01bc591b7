/*
 * Classifies the device's connection by comparing the Wi-Fi and mobile NetworkInfo states from
 * ConnectivityManager. onReceive maps each broadcast to one of three abstract callbacks that
 * subclasses implement, while isNetworkConnected and getConnectionType apply the same rules as
 * static helpers. checkInternetAccess instead resolves a host name on an AsyncTask background
 * thread and reports the outcome to a ToggleListener.
 */
package com.melvarex.dev.connectivity;

import app.chat.ToggleListener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.AsyncTask;

import java.net.InetAddress;
import java.net.UnknownHostException;

public abstract class AbstractNetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null != intent) {
            ConnectivityManager connMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            State wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                    .getState();
            State mobile = mobileState(connMgr);

            // Wi-Fi takes precedence: mobile is reported only while Wi-Fi is not connected, and
            // when both are connected the Wi-Fi branch fires. States such as CONNECTING count as
            // not connected, so Wi-Fi CONNECTING with mobile CONNECTED gives onMobileNetwork.
            if (wifi != null && mobile != null && State.CONNECTED != wifi
                    && State.CONNECTED == mobile) {
                onMobileNetwork();
            } else if (wifi != null && mobile != null && State.CONNECTED != wifi
                    && State.CONNECTED != mobile) {
                onNoNetwork();
            } else if (wifi != null && State.CONNECTED == wifi) {
                onWifiNetwork();
            }
        }
    }

    public static boolean isNetworkConnected(Context context){
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        State wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                .getState();
        State mobile = mobileState(connMgr);

        // Same decision table as onReceive: true for Wi-Fi connected or mobile-only, false
        // otherwise.
        boolean result = false;
        if (wifi != null && mobile != null && State.CONNECTED != wifi
                && State.CONNECTED == mobile) {
            result = true;
        } else if (wifi != null && mobile != null && State.CONNECTED != wifi
                && State.CONNECTED != mobile) {
            result = false;
        } else if (wifi != null && State.CONNECTED == wifi) {
            result = true;
        }
        return result;
    }

    public static void checkInternetAccess(ToggleListener listener){
        // The DNS lookup blocks, so it runs on the shared AsyncTask executor, and the listener is
        // called from that background thread.
        AsyncTask.execute(new Runnable() {
            public void run() {
                try {
                    InetAddress address = InetAddress.getByName("www.google.com");
                    if(!address.equals("")){
                        listener.onToggle(true);
                    }else{
                        listener.onToggle(false);
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    // A host that cannot be resolved is reported as no access.
                    listener.onToggle(false);
                }
                catch (Exception e){
                    // Any other exception is also reported as no access.
                    listener.onToggle(false);
                }
            }
        });

    }

    public static String getConnectionType(Context context){
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        State wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                .getState();
        State mobile = mobileState(connMgr);
        // An empty string means no connection; Wi-Fi wins here too, so with both connected the
        // result is "wifi".
        String result = "";
        if (wifi != null && mobile != null && State.CONNECTED != wifi
                && State.CONNECTED == mobile) {
            result = "mobile";
        } else if (wifi != null && State.CONNECTED == wifi) {
            result = "wifi";
        } else if (wifi != null && mobile != null && State.CONNECTED != wifi
                && State.CONNECTED != mobile) {
            result = "";
        }

        return  result;
    }

    /**
     * Subclasses get at most one of these three callbacks per broadcast, chosen by the if-else
     * chain in onReceive.
     */
    public abstract void onNoNetwork();

    public abstract void onMobileNetwork();

    public abstract void onWifiNetwork();

    /** A device without mobile data has no mobile network info; it counts as disconnected. */
    private static State mobileState(ConnectivityManager connMgr) {
        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return mobile != null ? mobile.getState() : State.DISCONNECTED;
    }
}
