/*
 * Reports location-provider changes to a ConfirmListener. On each PROVIDERS_CHANGED broadcast it
 * calls onConfirm when GPS or network location is enabled, and onCancel when both are off.
 */
package com.melvarex.dev.ui.messages.receivers;

import app.chat.ConfirmListener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

public class GpsTrackReceiver extends BroadcastReceiver
{
    private ConfirmListener callback;

    /**
     * With this constructor the callback stays null, so broadcasts are received but nothing is
     * reported.
     */
    public GpsTrackReceiver()
    {

    }

    public GpsTrackReceiver(ConfirmListener callback)
    {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction()))
        {
            LocationManager locationService = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            boolean isGpsEnabled = locationService.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationService.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // One enabled provider is enough to confirm.
            if (isGpsEnabled || isNetworkEnabled)
            {
                if (callback != null)
                {
                    callback.onConfirm();
                }
            }
            else
            {
                if (callback != null)
                {
                    callback.onCancel();
                }
            }
        }
    }
}
