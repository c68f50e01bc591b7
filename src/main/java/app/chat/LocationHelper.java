/*
 * Small location helpers: a check that either the GPS or the network provider is switched on, and
 * a reader for the "info" field of the JSON built by ContactParser.locationToJson. Each
 * isLocationEnabled call stores the LocationManager it obtains in a static field.
 */
package app.chat;

import android.content.Context;
import android.location.LocationManager;

import org.json.JSONObject;

public class LocationHelper {
    private static LocationManager locationManager;
    public static double  minDistance = 15.0;

    public static boolean isLocationEnabled(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gps_enabled || network_enabled;
    }


    /**
     * Returns "" when the text is not a JSON object or has no "info" key; the exception is
     * printed, not thrown.
     */
    public static String extractInfo(String locationJson){
        String info = "";
        try {
            JSONObject jsonRoot = new JSONObject(locationJson);
            info = jsonRoot.getString("info");
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return info;
    }
}
