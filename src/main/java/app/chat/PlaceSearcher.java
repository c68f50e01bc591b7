/*
 * Runs one forward-search request for each parameter map on the given executor and reports each
 * parsed result as a Place through the listener. Each map supplies a query text, a result limit
 * and the name of the PlaceType given to every result of that query. The call returns at once. The
 * listener runs on executor threads, once per result and in response order within one query, while
 * results of different queries may interleave depending on the executor.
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
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceSearcher {

    public static void searchPlaces(ExecutorService executor, final ArrayList<HashMap<String, String>> parameters, final PlaceListener listener) {

        for (int i = 0; i < parameters.size(); i++) {
            // Copies the loop index into a final local so the anonymous task can still read it
            // after the loop has moved on.
            final int index = i;
            executor.submit(new Callable<Object>() {

                @Override
                public Object call() throws Exception {
                    StringBuilder builder = new StringBuilder();
                    // The fixed options ask the server for JSON results without polygons or
                    // address details.
                    StringBuilder urlBuilder = new StringBuilder(Config.getServerUrl() + "/search?");
                    urlBuilder.append("format=json&");
                    urlBuilder.append("polygon=0&");
                    urlBuilder.append("addressdetails=0&");

                    HashMap<String, String> item = parameters.get(index);
                    String query = item.get("q");
                    String reslimit = item.get("limit");
                    // addresstype is not sent to the server; it only sets the PlaceType of this
                    // query's results. It must exactly match a PlaceType constant name, because
                    // valueOf below throws IllegalArgumentException otherwise, and that exception
                    // is not among the ones caught here.
                    String addresstype = item.get("addresstype");

                    // Only the query is URL-encoded as UTF-8; the limit is appended as given.
                    urlBuilder.append("q=" + URLEncoder.encode(query, "UTF-8") + "&");
                    urlBuilder.append("limit=" + reslimit + "&");

                    try {
                        URL url = new URL(urlBuilder.toString());
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        // Both timeouts are 7 seconds. A timeout raises an IOException that is
                        // caught below, and the task then reports no results.
                        connection.setConnectTimeout(7000);
                        connection.setReadTimeout(7000);
                        InputStreamReader inputStreamReader = new InputStreamReader(connection.getInputStream());
                        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                        // Lines are joined without separators, which is enough for JSON because
                        // line breaks there are only whitespace.
                        for (String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine()) {
                            builder.append(line);
                        }

                        try {
                            JSONArray jsonArray = new JSONArray(builder.toString());
                            for (int j = 0, l = jsonArray.length(); j < l; j++) {
                                JSONObject object = jsonArray.getJSONObject(j);
                                long placeId = object.optLong("place_id");
                                String license = object.optString("license");
                                String osmType = object.optString("osm_type");
                                int osmId = (int) object.optLong("osm_id");

                                // A result without a boundingbox array throws JSONException here.
                                // It is caught below and skips that result and every later one in
                                // the response, while results already reported stay reported.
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

                                // A display_name without a comma is kept whole. Otherwise only
                                // the first two parts are kept, e.g. "A, B, C" becomes "A, B".
                                String[] name = displayName.split(",");
                                String shortName = name.length > 1 ? name[0] + "," + name[1] : name[0];
                                Log.d("@@@@@", shortName);

                                // Only the short name, the coordinates and the query's type reach
                                // the Place; the marker icon is the same for all results.
                                Place myPlace = new Place(shortName, R.drawable.ic_circle_places_location, latitude, longitude, PlaceType.valueOf(addresstype));
                                if (listener!=null){
                                    listener.onPlaceFound(myPlace);
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The task always returns null; results travel only through the listener.
                    return null;
                }
            });
        }
    }
}
