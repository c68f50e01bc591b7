/*
 * Keeps one lazily created shared instance. isPlayServicesAvailable is true only when Play
 * services reports SUCCESS; any other status gives false.
 */
package app.chat;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Asks Google Play services whether it is usable on this device.
 */
public class AuthManager {

    private static AuthManager instance;

    public static AuthManager getInstance2() {
        // Created on the first call and reused afterwards.
        if (instance == null) {
            instance = new AuthManager();
        }
        return instance;
    }

    public boolean isPlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
}
