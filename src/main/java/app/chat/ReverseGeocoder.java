/*
 * Asks the server's reverse endpoint for the place at a coordinate on the given executor and
 * reports at most one Place through the listener. The call returns at once, and parsing and the
 * listener call happen on an executor thread. The resulting Place carries the first two comma
 * parts of the display name and the coordinates the server returns, and it has no PlaceType.
 */
package app.chat;

import android.util.Log;

import com.melvarex.dev.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReverseGeocoder {

    public static void reverseGeocode(ExecutorService executor, final double Latitude, final double Longitude, final PlaceListener listener) {

        executor.submit(new Callable<Object>() {

                @Override
                public Object call() throws Exception {
                    StringBuilder builder = new StringBuilder();
                    StringBuilder urlBuilder = new StringBuilder(Config.getServerUrl() + "/reverse?");

                    // Coordinates are appended with Java's default double formatting; for example
                    // 41.5 and 29.25 give "lat=41.5&lon=29.25". Results are limited to the country
                    // code tr.
                    urlBuilder.append("lat=" + Latitude + "&lon=" + Longitude + "&format=json&countrycodes=tr");

                    try {
                        URL url = new URL(urlBuilder.toString());
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        // Both timeouts are 7 seconds. Timeouts and other I/O failures are caught
                        // below and lead to no listener call.
                        connection.setConnectTimeout(7000);
                        connection.setReadTimeout(7000);
                        InputStreamReader inputStreamReader = new InputStreamReader(connection.getInputStream());
                        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                        for (String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine()) {
                            builder.append(line);
                        }

                        try {
                            // The reverse response is a single JSON object, unlike the array that
                            // the search endpoint returns.
                            JSONObject object = new JSONObject(builder.toString());
                            int placeId = (int) object.optLong("place_id");
                            String license = object.optString("license");
                            String osmType = object.optString("osm_type");
                            int osmId = (int) object.optLong("osm_id");

                            // A missing boundingbox array throws JSONException, which is caught
                            // below, so no place is reported.
                            JSONArray jsonArray1 = object.getJSONArray("boundingbox");
                            BoundingBox box = new BoundingBox();
                            for (int k = 0, m = jsonArray1.length(); k < m; k++) {
                                double val = jsonArray1.optDouble(k);
                                box.setValue(k, val);
                            }

                            double latitude = object.optDouble("lat");
                            double longitude = object.optDouble("lon");

                            String displayName = object.optString("display_name");
                            String category = object.optString("class");
                            String type = object.optString("type");

                            double importance = object.optDouble("importance");

                            // display_name must have at least two comma-separated parts. "A, B, C"
                            // gives the name "A, B", because the second part keeps its leading
                            // space.
                            String[] name = displayName.split(",");
                            Log.d("@@@@@", name[0] + ", " + name[1]);

                            // No type is passed, so getType on this Place returns null.
                            Place myPlace = new Place(name[0]+","+name[1], R.drawable.ic_circle_places_location, latitude, longitude);
                            if (listener!=null){
                                listener.onPlaceFound(myPlace);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The task always returns null; the result travels only through the listener.
                    return null;
                }
            });
    }
}
