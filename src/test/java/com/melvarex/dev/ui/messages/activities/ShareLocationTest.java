/*
 * Grants fine location, enables the GPS provider and marks both Wi-Fi and mobile as disconnected.
 * It then opens the location screen and feeds it one GPS fix. Once the places list has a row, the
 * test checks the accuracy label, taps the first place and reads the result the activity sets. The
 * result must be RESULT_OK with an address starting with the tapped title, latitude and longitude
 * strings that parse as numbers, and an empty mapuri.
 */
package com.melvarex.dev.ui.messages.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.chat.Screen;

/**
 * The location screen lists the places near the GPS fix (the stand-in's /search) and a tapped
 * place goes back to the chat as latitude, longitude and address. Offline, so no map snapshot.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareLocationTest {

    @Test
    public void nearbyPlaceIsSentBack() throws Exception {
        // Screen.server() is called only for its side effect, and its return value is dropped, so
        // the test server is up before the activity starts.
        Screen.server();
        Context app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both network types are set to DISCONNECTED, connected through no others, which keeps the
        // screen offline for the empty mapuri check at the end.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            Shadows.shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }

        ShareLocationActivity screen = Robolectric.buildActivity(ShareLocationActivity.class, new Intent()).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.92);
        fix.setLongitude(32.85);
        // An accuracy of 12 m is the number the accuracyInfo label is expected to show below.
        fix.setAccuracy(12);
        fix.setTime(System.currentTimeMillis());
        // The fix is delivered only after setup, so the screen is already listening when it
        // arrives.
        Shadows.shadowOf(locations).simulateLocation(fix);
        RecyclerView places = screen.findViewById(R.id.location_list_view);
        // Idles at most five times and stops as soon as the list has a child. If the list stays
        // empty, the assertTrue below fails.
        for (int i = 0; i < 5 && places.getChildCount() == 0; i++) Screen.idle();
        System.out.println(Screen.describe(screen));

        assertEquals("12 metreye kadar doğru", ((TextView) screen.findViewById(R.id.accuracyInfo)).getText().toString());
        assertTrue(places.getChildCount() > 0);
        View first = places.getChildAt(0);
        // The title is read before the click so the returned address can be compared with it.
        String title = ((TextView) first.findViewById(R.id.addressTitle)).getText().toString();
        first.performClick();

        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        Intent result = Shadows.shadowOf(screen).getResultIntent();
        assertTrue(result.getStringExtra("address").startsWith(title));
        // These calls check only presence and form: a null extra or a non-numeric string would
        // throw and fail the test, while the values themselves are not fixed.
        Double.parseDouble(result.getStringExtra("latitude"));
        Double.parseDouble(result.getStringExtra("longitude"));
        // The mapuri extra must be present and empty; a null value would fail assertEquals.
        assertEquals("", result.getStringExtra("mapuri"));
    }
}
