/*
 * Lets the user pick a location on an osmdroid map and returns it to the calling screen as a
 * result intent carrying latitude, longitude, an address string and a map snapshot URI (empty when
 * offline). Location updates start in onResume; the first update in onLocationChanged centers the
 * map and launches a nearby-places search, whose results reach addPlace on the UI thread and fill
 * both the shared places list and the map markers. The fullscreen toggle switches from sending the
 * device location to sending the map center: a delayed scroll/zoom listener rebuilds the center
 * marker and reverse-geocodes it into the address views. Three taps end the screen (the share row,
 * the geocoded info window and a place bubble), and each one snapshots the map when online before
 * finishing. Work runs on executors that are replaced for every new request and shut down when a
 * location is sent or the activity is destroyed.
 */
package com.melvarex.dev.ui.messages.activities;

import app.chat.Config;
import app.chat.ConfirmListener;
import app.chat.GpsWarnDialog;
import app.chat.LocationHelper;
import app.chat.LocationMarkerOverlay;
import app.chat.MapSnapshotter;
import app.chat.NetworkUtils;
import app.chat.Place;
import app.chat.PlaceListener;
import app.chat.PlaceSearcher;
import app.chat.PlaceType;
import app.chat.PlacesAdapter;
import app.chat.ReverseGeocoder;
import app.chat.StringUtils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.melvarex.dev.R;
import com.melvarex.dev.ui.customviews.Divider;
import com.melvarex.dev.ui.messages.receivers.GpsTrackReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

public class ShareLocationActivity extends AppCompatActivity implements ConfirmListener, LocationListener {
    /**
     * Set by PlaceInfoWindow when it opens and closes, and read by the scroll listener so dragging
     * the map does not re-geocode while a place bubble is showing; being static, it is shared by
     * every instance of this activity.
     */
    private static boolean infoWindowOpen = false;
    /**
     * Compared in onActivityResult: when a child activity started with this request code returns
     * RESULT_OK, its data is passed on unchanged as this activity's own result.
     */
    private final static int REQUEST_CODE_DOWNLOAD_ACTIVITY = 858;
    protected LocationManager locationManager;
    private MapView mapView = null;
    private Toolbar toolbar;
    private RelativeLayout mapLayout;
    private ConstraintLayout shareLocationView;
    private ImageView myLocationButton;
    private ImageView scaleButton;
    private ImageView layerButton;
    private LottieAnimationView markerAnimation;
    private LinearLayout infoWindow;
    private TextView nearbyText;
    private TextView addressTitle;
    private TextView addressDescription;
    private TextView accuracyInfo;
    private TextView bubbleTitle;
    private DelayedMapListener mapListener;
    /**
     * True while the user is picking the map center rather than sending the device location; it
     * decides which coordinates sendSelectedLocation uses and whether scroll and zoom events
     * trigger reverse geocoding.
     */
    private boolean fullscreenMode;
    private RecyclerView locationListView;
    private PlacesAdapter locationAdapter;
    private ProgressBar progressBar;
    private LinearLayoutManager layoutManager;
    /**
     * The same list instance is handed to PlacesAdapter in onCreate, so every add or clear here
     * must be followed by an adapter notify; it is only changed on the UI thread.
     */
    private ArrayList<Place> places;
    /**
     * Rebuilt at the current map center by setupCurrentLocationMarker; in fullscreen mode its
     * position is what gets sent.
     */
    private Marker currentLocationMarker;
    private GpsWarnDialog gpsWarnDialog;
    private LocationMarkerOverlay userLocationOverlay;
    /**
     * Gesture overlay whose fling handler clears the address and replays the marker animation; it
     * is replaced on every setup and removed on clear, so only the latest one is meant to stay on
     * the map.
     */
    private Overlay tapOverlay;
    private GpsTrackReceiver gpsTrackReceiver;
    private Divider divider;

    /**
     * Base URL list for the alternate tile source that the layer button switches to.
     */
    private final String[] tileUrls = new String[]{Config.getTileServerUrl()};

    /**
     * Name from the latest reverse geocode; it is cleared whenever the picked point moves, so a
     * stale name is never paired with new coordinates.
     */
    private String selectedAddress = "";

    /**
     * Gates the start of location updates in onResume and onConfirm.
     */
    private boolean shouldTrackLocation = true;
    /**
     * Ensures the nearby search and the initial zoom happen only for the first location update.
     */
    private boolean placesLoaded = false;
    /**
     * Each search or geocode request gets a fresh pool; the previous one is shut down first so it
     * takes no new work, and shutdownNow in the send paths and onDestroy also interrupts running
     * tasks.
     */
    ExecutorService placesExecutor;
    ExecutorService addressExecutor;

    /**
     * Read by the scroll listener; written only through setInfoWindowOpen.
     */
    public static boolean getInfoWindowOpen() {
        return infoWindowOpen;
    }

    public static void setInfoWindowOpen(boolean infoWindowOpen) {
        ShareLocationActivity.infoWindowOpen = infoWindowOpen;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_location);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        fullscreenMode = false;
        places = new ArrayList<>();

        // Listens for location provider changes; the receiver registered here is unregistered in
        // onDestroy, so the two calls must stay paired.
        IntentFilter intentFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        intentFilter.addAction(Intent.ACTION_PROVIDER_CHANGED);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        gpsTrackReceiver = new GpsTrackReceiver(this);
        registerReceiver(gpsTrackReceiver, intentFilter);

        Context ctx = this;
        // Loads osmdroid settings from the default shared preferences; onResume repeats this.
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));

        // Views must be looked up before initMap attaches listeners to them and before the adapter
        // is bound to locationListView below.
        initViews();
        initMap();

        layoutManager = new LinearLayoutManager(this);
        locationAdapter = new PlacesAdapter(this, places);

        locationListView.setLayoutManager(layoutManager);
        locationListView.setAdapter(locationAdapter);
        //FINISH ACTIVITY
        shareLocationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap is ignored until the user overlay has a location with nonzero latitude
                // and longitude; for example, a location of (0, 32.8) returns here. This check
                // reads the device location even in fullscreen mode, where sendSelectedLocation
                // reads the marker position instead.
                if (userLocationOverlay.getLocation() == null || (userLocationOverlay.getLocation() != null &&
                        (userLocationOverlay.getLocation().getLatitude() == 0 || userLocationOverlay.getLocation().getLongitude() == 0))) {
                    return;
                }
                sendSelectedLocation();
            }
        });

        // DelayedMapListener runs the inner callbacks only after events pause for 400 ms, so a
        // drag produces one reverse geocode when it stops rather than one per frame.
        mapListener = new DelayedMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent scrollEvent) {
               try {
                   // Acts only in fullscreen mode with no place bubble open; cancelling the Lottie
                   // drop animation first stops it from playing over the refreshed marker.
                   if (!isFinishing() && fullscreenMode && !getInfoWindowOpen()) {
                       markerAnimation.cancelAnimation();
                       refreshLocation();
                   }
               } catch (InterruptedException e) {
                   e.printStackTrace();
               } catch (ExecutionException e) {
                   e.printStackTrace();
               }
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent zoomEvent) {
                try {
                    // Unlike scrolling, zooming refreshes even when a place bubble is open.
                    if (!isFinishing() && fullscreenMode) {
                        refreshLocation();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
                return false;
            }
        }, 400);
    }

    /**
     * Moves the picked point to the current map center: it rebuilds the marker there, clears the
     * old address and starts a reverse geocode of the marker's coordinates.
     */
    private void refreshLocation() throws InterruptedException, ExecutionException {
        setupCurrentLocationMarker();
        if (currentLocationMarker != null) {
            selectedAddress = "";
            // An anchor of (0.5, 1.0) puts the bottom center of the icon on the point, so the
            // pin's tip marks the location.
            currentLocationMarker.setAnchor(0.5f, 1.0f);
            reverseGeocode(currentLocationMarker.getPosition().getLatitude(), currentLocationMarker.getPosition().getLongitude());
        }
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Konum gönder");
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was called on the line
        // before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        myLocationButton = (ImageView) findViewById(R.id.myLocationButton);
        scaleButton = (ImageView) findViewById(R.id.scaleButton);
        layerButton = (ImageView) findViewById(R.id.layerButton);
        markerAnimation = (LottieAnimationView) findViewById(R.id.marker_animation);
        infoWindow = (LinearLayout) findViewById(R.id.info_window);
        bubbleTitle = (TextView) findViewById(R.id.bubble_title);
        mapView = (MapView) findViewById(R.id.map);
        accuracyInfo = (TextView) findViewById(R.id.accuracyInfo);
        shareLocationView = (ConstraintLayout) findViewById(R.id.share_location_text);
        locationListView = (RecyclerView) findViewById(R.id.location_list_view);
        addressTitle = (TextView) findViewById(R.id.addressTitle);
        addressDescription = (TextView) findViewById(R.id.addressDescription);
        nearbyText = (TextView) findViewById(R.id.nearbyText);
        divider = (Divider) findViewById(R.id.divider);
        progressBar = (ProgressBar) findViewById(R.id.maps_progress_bar);
        mapLayout = (RelativeLayout) findViewById(R.id.map_relative_layout);
    }

    private void initMap() {
        // The layer button compares the current source against DEFAULT_TILE_SOURCE to decide which
        // way to toggle, so the map must start on it.
        mapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE); // default source
        mapView.setVisibility(View.VISIBLE);
        mapView.setMultiTouchControls(true);
        mapView.setTilesScaledToDpi(true);
        // Zoom is limited to 4 through 20; the initial 4.5 and the later 14.5 both fall inside
        // this range.
        mapView.setMinZoomLevel(4.0);
        mapView.setMaxZoomLevel(20.0);

        IMapController mapController = mapView.getController();

        mapController.setZoom(4.5);
        // Fixed start view used until the first location update recenters the map at zoom 14.5.
        GeoPoint startPoint = new GeoPoint(39.925735802383024, 32.83518229797866);
        mapController.setCenter(startPoint);

        userLocationOverlay = new LocationMarkerOverlay(this);
        mapView.getOverlays().add(userLocationOverlay);

        // When location services are off, a warning dialog is shown unless one is already showing;
        // onConfirm, which this activity implements, dismisses it and retries location updates.
        if (!LocationHelper.isLocationEnabled(this)) {
            String gpsMessage = this.getResources().getString(R.string.gps_warn_dialog);
            if (gpsWarnDialog != null && gpsWarnDialog.isShowing()) return;
            gpsWarnDialog = GpsWarnDialog.show(getSupportFragmentManager(), ShareLocationActivity.class.getName(), gpsMessage, R.drawable.ic_location_off);
        }

        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Any touch closes osmdroid info windows and hides the custom geocode bubble;
                // returning false lets the map still handle the gesture.
                InfoWindow.closeAllInfoWindowsOn((MapView) view);
                infoWindow.setVisibility(android.view.View.GONE);
                return false;
            }
        });

        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                centerOnMyLocation();
            }
        });

        scaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Entering fullscreen places the marker at the map center, geocodes that center
                // and hides the places list; leaving it removes the marker and listeners and
                // restores the list. The progress bar comes back only if no places have arrived
                // yet.
                fullscreenMode = !fullscreenMode;
                if (fullscreenMode) {
                    setupCurrentLocationMarker();
                    reverseGeocode(mapView.getMapCenter().getLatitude(), mapView.getMapCenter().getLongitude());
                    scaleButton.setImageResource(R.drawable.ic_fullscreen_exit_24);
                    locationListView.setVisibility(View.GONE);
                    nearbyText.setVisibility(View.GONE);
                    divider.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    addressTitle.setText("Bu konumu gönder");
                    accuracyInfo.setVisibility(View.GONE);
                    markerAnimation.setVisibility(android.view.View.VISIBLE);
                } else {
                    clearCurrentLocationMarker();
                    scaleButton.setImageResource(R.drawable.ic_fullscreen_24);
                    markerAnimation.setVisibility(android.view.View.GONE);
                    infoWindow.setVisibility(android.view.View.GONE);
                    locationListView.setVisibility(android.view.View.VISIBLE);
                    nearbyText.setVisibility(android.view.View.VISIBLE);
                    divider.setVisibility(android.view.View.VISIBLE);
                    addressDescription.setVisibility(View.GONE);
                    addressTitle.setText("Şu anki konumu gönder");
                    accuracyInfo.setVisibility(View.VISIBLE);

                    if (places.size() == 0) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        layerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between the default source and a custom online source named ARCGisOnline
                // with zoom 0 to 17, 256 px tiles and no file ending, built from tileUrls.
                if (mapView.getTileProvider().getTileSource().equals(TileSourceFactory.DEFAULT_TILE_SOURCE)) {
                    mapView.setTileSource(new OnlineTileSourceBase("ARCGisOnline", 0, 17, 256, "", tileUrls) {
                        @Override
                        public String getTileURLString(final long pMapTileIndex) {
                            // The path is zoom/y/x with y before x; for zoom 5, x 10 and y 12 the
                            // URL is the base followed by 5/12/10.png.
                            return (getBaseUrl() +
                                    MapTileIndex.getZoom(pMapTileIndex) + "/" +
                                    +MapTileIndex.getY(pMapTileIndex) + "/" +
                                    MapTileIndex.getX(pMapTileIndex) +
                                    ".png");
                        }
                    });
                } else {
                    mapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
                }
            }
        });
    }

    /**
     * Replaces the single-thread address pool and asks ReverseGeocoder for the place at the given
     * point; the callback writes the name into selectedAddress and the address views on the UI
     * thread and wires the custom bubble to send that place.
     */
    private void reverseGeocode(double latitude, double longitude) {
        InfoWindow.closeAllInfoWindowsOn(mapView);
        if (addressExecutor != null) {
            // shutdown() stops the old pool from taking new work but lets tasks already submitted
            // finish.
            addressExecutor.shutdown();
        }
        addressExecutor = Executors.newFixedThreadPool(1);
        ReverseGeocoder.reverseGeocode(addressExecutor, latitude, longitude, new PlaceListener() {
            @Override
            public void onPlaceFound(final Place place) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        selectedAddress = place.getName();
                        addressDescription.setText(place.getName());
                        bubbleTitle.setText(place.getName());
                        // The bubble and the description line are shown only in fullscreen mode;
                        // in list mode only their text changes.
                        if (fullscreenMode) {
                            addressDescription.setVisibility(View.VISIBLE);
                            infoWindow.setVisibility(android.view.View.VISIBLE);
                        }
                        mapView.invalidate();
                    }
                });
                // Each geocode result replaces the click listener, so tapping the bubble sends the
                // coordinates and name of the latest place found, not the marker position.
                infoWindow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (NetworkUtils.isOnline(ShareLocationActivity.this)) {
                            // When online, a snapshot of the area around the place is captured
                            // with LocationHelper.minDistance and the activity finishes only once
                            // its URI is ready; offline, it finishes at once with an empty mapuri.
                            MapSnapshotter.captureSnapshotUri(place.getLatitude(), place.getLongitude(), LocationHelper.minDistance, new MapSnapshotter.UriCallback() {
                                @Override
                                public void onUriReady(Uri uri) {
                                    // The caller receives all four extras as strings: latitude,
                                    // longitude, address and mapuri.
                                    Intent returnIntent = new Intent(ShareLocationActivity.this, MessageListActivity.class);
                                    returnIntent.putExtra("latitude", String.valueOf(place.getLatitude()));
                                    returnIntent.putExtra("longitude", String.valueOf(place.getLongitude()));
                                    returnIntent.putExtra("address", place.getName());
                                    returnIntent.putExtra("mapuri", uri.toString());
                                    setResult(Activity.RESULT_OK, returnIntent);
                                    finish();
                                }
                            });
                        } else {
                            Intent returnIntent = new Intent(ShareLocationActivity.this, MessageListActivity.class);
                            returnIntent.putExtra("latitude", String.valueOf(place.getLatitude()));
                            returnIntent.putExtra("longitude", String.valueOf(place.getLongitude()));
                            returnIntent.putExtra("address", place.getName());
                            returnIntent.putExtra("mapuri", "");
                            setResult(Activity.RESULT_OK, returnIntent);
                            finish();
                        }

                    }
                });
            }
        });
    }

    /**
     * Creates a fresh marker at the map center tagged with id "mmm", which
     * clearCurrentLocationMarker searches for; it swaps in a new tap overlay and registers the
     * delayed map listener.
     */
    private void setupCurrentLocationMarker() {
        currentLocationMarker = new Marker(mapView);
        currentLocationMarker.setId("mmm");

        if (tapOverlay != null) {
            mapView.getOverlays().remove(tapOverlay);
        }

        tapOverlay = new Overlay() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY, MapView mapView) {
                selectedAddress = "";
                infoWindow.setVisibility(android.view.View.GONE);
                addressDescription.setVisibility(android.view.View.GONE);
                markerAnimation.setVisibility(android.view.View.VISIBLE);
                // Restarts the Lottie drop animation from 11 percent of its length each time a
                // fling moves the map.
                markerAnimation.setProgress(0.11f);
                markerAnimation.playAnimation();
                // Delegating to the base class keeps the fling gesture handled as usual.
                return super.onFling(e1, e2, velocityX, velocityY, mapView);
            }
        };

        // Casting to float keeps only about seven significant digits, so a latitude of
        // 39.925735802383024 becomes roughly 39.925735.
        currentLocationMarker.setPosition(new GeoPoint((float) mapView.getMapCenter().getLatitude(), (float) mapView.getMapCenter().getLongitude()));
        mapView.getOverlays().add(tapOverlay);
        mapView.addMapListener(mapListener);
    }

    /**
     * Reverses setupCurrentLocationMarker: it stops the delayed listener, removes the tap overlay
     * and removes markers whose id is "mmm".
     */
    private void clearCurrentLocationMarker() {
        InfoWindow.closeAllInfoWindowsOn(mapView);
        mapView.removeMapListener(mapListener);
        mapView.getOverlays().remove(tapOverlay);

        for (int i = 0; i < mapView.getOverlays().size(); i++) {
            Overlay localOverlayItem = mapView.getOverlays().get(i);

            if (localOverlayItem instanceof Marker) {
                Marker marker = (Marker) localOverlayItem;
                // isNotEmpty guards against a null id before equals is called.
                if (StringUtils.isNotEmpty(marker.getId()) && marker.getId().equals("mmm")) {
                    mapView.getOverlays().remove(localOverlayItem);
                }
            }
        }
    }

    /**
     * Removes every marker tagged "placesMarker" by addPlace, leaving the user overlay and the
     * center marker in place.
     */
    private void clearPlacesMarkers() {
        InfoWindow.closeAllInfoWindowsOn(mapView);
        for (int i = 0; i < mapView.getOverlays().size(); i++) {
            Overlay localOverlayItem = mapView.getOverlays().get(i);

            if (localOverlayItem instanceof Marker) {
                Marker marker = (Marker) localOverlayItem;
                if (StringUtils.isNotEmpty(marker.getId()) && marker.getId().equals("placesMarker")) {
                    mapView.getOverlays().remove(localOverlayItem);
                }
            }
        }
    }

    /**
     * Stops both executors with shutdownNow so no more search or geocode results update the views
     * while the screen closes, then picks the coordinates to send. Fullscreen mode sends the
     * marker position with the geocoded name; list mode sends the device location with an empty
     * address.
     */
    private void sendSelectedLocation() {
        if (placesExecutor != null) {
            placesExecutor.shutdownNow();
        }

        if (addressExecutor != null) {
            addressExecutor.shutdownNow();
        }

        double latitude;
        double longitude;
        if (fullscreenMode) {
            // The marker is non-null here because entering fullscreen always runs
            // setupCurrentLocationMarker first.
            latitude = currentLocationMarker.getPosition().getLatitude();
            longitude = currentLocationMarker.getPosition().getLongitude();
        } else {
            // The caller in onCreate has already checked that this location is non-null.
            latitude = userLocationOverlay.getLocation().getLatitude();
            longitude = userLocationOverlay.getLocation().getLongitude();
            selectedAddress = "";
        }

        // Online, the result is set inside the snapshot callback; offline, it is set at once with
        // an empty mapuri.
        if (NetworkUtils.isOnline(ShareLocationActivity.this)) {
            MapSnapshotter.captureSnapshotUri(latitude, longitude, LocationHelper.minDistance, new MapSnapshotter.UriCallback() {
                @Override
                public void onUriReady(Uri uri) {
                    Intent returnIntent = new Intent(ShareLocationActivity.this, MessageListActivity.class);
                    // latitude and longitude are assigned exactly once on each branch, which is
                    // what lets the anonymous callback capture them.
                    returnIntent.putExtra("latitude", String.valueOf(latitude));
                    returnIntent.putExtra("longitude", String.valueOf(longitude));
                    returnIntent.putExtra("address", selectedAddress);
                    returnIntent.putExtra("mapuri", uri.toString());
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            });
        } else {
            Intent returnIntent = new Intent(ShareLocationActivity.this, MessageListActivity.class);
            returnIntent.putExtra("latitude", String.valueOf(latitude));
            returnIntent.putExtra("longitude", String.valueOf(longitude));
            returnIntent.putExtra("address", selectedAddress);
            returnIntent.putExtra("mapuri", "");
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }

    /**
     * Appends a search result to the list and the map. The id is the hash of the latitude and
     * longitude joined as text, so 39.9 and 32.8 give "39.932.8".hashCode(); PlaceInfoWindow uses
     * this id to find the row, and places with equal coordinates share an id.
     */
    private void addPlace(Place place) {
        double latitude = place.getLatitude();
        double longitude = place.getLongitude();
        String placeName = place.getName();
        Log.d("!!!", place.toString());
        place.setPlaceId((String.valueOf(place.getLatitude()) + place.getLongitude()).hashCode());
        progressBar.setVisibility(android.view.View.GONE);
        places.add(place);
        // The adapter's item count is set explicitly before notifying it, so the two must change
        // together.
        locationAdapter.setItemCount(places.size());
        locationAdapter.notifyDataSetChanged();

        Marker placeMarker = new Marker(mapView);
        placeMarker.setId("placesMarker");
        placeMarker.setIcon(ResourcesCompat.getDrawable(this.getResources(), R.drawable.ic_circle_places_location, null));
        placeMarker.setAnchor(0.5f, 1.0f);
        placeMarker.setPosition(new GeoPoint(latitude, longitude));
        placeMarker.setInfoWindow(new PlaceInfoWindow(R.layout.marker_info_window, mapView, place));
        mapView.getOverlays().add(placeMarker);
        // The user overlay is appended again after the new marker; osmdroid draws overlays in list
        // order, so it ends up above this marker.
        mapView.getOverlays().add(userLocationOverlay);

        IGeoPoint geoCoordinate = mapView.getMapCenter();
        mapView.getController().setCenter(geoCoordinate);
    }

    /**
     * Runs six category queries (schools, mosques, police, park, restaurant, hospital), each with
     * limit 3, around the given point. The q text has the form category+near+<lat,lon>, so 39.9
     * and 32.8 give schools+near+<39.9,32.8>. Results are posted to addPlace on the UI thread.
     */
    private void searchNearbyPlaces(double lat, double longit) {
        ArrayList<HashMap<String, String>> searches = new ArrayList<>();
        // Double-brace initialization creates an anonymous HashMap subclass that captures lat and
        // longit; the addresstype key carries the PlaceType name for each query.
        searches.add(new HashMap<String, String>() {
            {
                put("q", "schools+near+<" + lat + "," + longit + ">");
                put("limit", "3");
                put("addresstype", PlaceType.SCHOOL.toString());
            }
        });
        searches.add(new HashMap<String, String>() {
            {
                put("q", "mosques+near+<" + lat + "," + longit + ">");
                put("limit", "3");
                put("addresstype", PlaceType.MOSQUE.toString());
            }
        });
        searches.add(new HashMap<String, String>() {
            {
                put("q", "police+near+<" + lat + "," + longit + ">");
                put("limit", "3");
                put("addresstype", PlaceType.POLICE.toString());
            }
        });
        searches.add(new HashMap<String, String>() {
            {
                put("q", "park+near+<" + lat + "," + longit + ">");
                put("limit", "3");
                put("addresstype", PlaceType.PARK.toString());
            }
        });
        searches.add(new HashMap<String, String>() {
            {
                put("q", "restaurant+near+<" + lat + "," + longit + ">");
                put("limit", "3");
                put("addresstype", PlaceType.RESTAURANT.toString());
            }
        });
        searches.add(new HashMap<String, String>() {
            {
                put("q", "hospital+near+<" + lat + "," + longit + ">");
                put("limit", "3");
                put("addresstype", PlaceType.HOSPITAL.toString());
            }
        });

        if (placesExecutor != null) {
            placesExecutor.shutdown();
        }

        // The search pool has two threads; results arrive in no fixed order.
        placesExecutor = Executors.newFixedThreadPool(2);
        PlaceSearcher.searchPlaces(placesExecutor, searches, new PlaceListener() {
            @Override
            public void onPlaceFound(final Place place) {
                // Results that arrive after finish() has been called are dropped instead of being
                // posted to the views.
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addPlace(place);
                        }
                    });
                }
            }
        });

    }

    /**
     * Runs when the sync menu item is tapped, searching around the map center. It first clears the
     * old list and place markers and forces list mode with the same view changes as leaving
     * fullscreen, then runs nineteen category queries with limit 2 each. Mosques appear in the
     * first search but not in this one.
     */
    private void searchAllNearbyPlaces(double lat, double longit) {
        // Clearing before the new search means the list shows empty until fresh results arrive.
        if (!places.isEmpty()) {
            places.clear();
            locationAdapter.notifyDataSetChanged();
            clearPlacesMarkers();
        }

        clearCurrentLocationMarker();
        fullscreenMode = false;
        scaleButton.setImageResource(R.drawable.ic_fullscreen_24);
        markerAnimation.setVisibility(android.view.View.GONE);
        infoWindow.setVisibility(android.view.View.GONE);
        locationListView.setVisibility(android.view.View.VISIBLE);
        nearbyText.setVisibility(android.view.View.VISIBLE);
        divider.setVisibility(android.view.View.VISIBLE);
        addressDescription.setVisibility(View.GONE);
        addressTitle.setText("Şu anki konumu gönder");
        accuracyInfo.setVisibility(View.VISIBLE);

        // The list is always empty at this point, since it was either just cleared or already
        // empty, so the progress bar is shown until the first result.
        if (places.size() == 0) {
            progressBar.setVisibility(android.view.View.VISIBLE);
        }

        ArrayList<HashMap<String, String>> searches = new ArrayList<>();

        searches.add(new HashMap<String, String>() {
            {
                put("q", "airports+near+<" + lat + "," + longit + ">");
                put("limit", "2");
                put("addresstype", PlaceType.AIRPORT.toString());
            }
        });

        searches.add(new HashMap<String, String>() {
            {
                put("q", "banks+near+<" + lat + "," + longit + ">");
                put("limit", "2");
                put("addresstype", PlaceType.BANK.toString());
            }
        });

        searches.add(new HashMap<String, String>() {
            {
                put("q", "university+near+<" + lat + "," + longit + ">");
                put("limit", "2");
                put("addresstype", PlaceType.UNIVERSITY.toString());
            }
        });

        searches.add(new HashMap<String, String>() {
            {
                put("q", "stadium+near+<" + lat + "," + longit + ">");
                put("limit", "2");
                put("addresstype", PlaceType.STADIUM.toString());
            }
        });

        searches.add(new HashMap<String, String>() {
            {
                put("q", "station+near+<" + lat + "," + longit + ">");
                put("limit", "2");
                put("addresstype", PlaceType.STATION.toString());
            }
        });

        searches.add(new HashMap<String, String>() {
            {
                put("q", "mall+near+<" + lat + "," + longit + ">");
                put("limit", "2");
                put("addresstype", PlaceType.MALL.toString());
            }
        });

        searches.add(new HashMap<String, String>() {
            {
                put("q", "water+near+<" + lat + "," + longit + ">");
                put("limit", "2");
                put("addresstype", PlaceType.WATER.toString());
            }
        });


        searches.add(new HashMap<String, String>() {
            {
                put("q", "schools+near+<" + lat + "," + longit + ">");
                put("limit", "2");
                put("addresstype", PlaceType.SCHOOL.toString());
            }
        });

        searches.add(new HashMap<String, String>() {
            {
                put("q", "police+near+<" + lat + "," + longit + ">");
                put("limit", "2");
                put("addresstype", PlaceType.POLICE.toString());
            }
        });
        searches.add(new HashMap<String, String>() {
            {
                put("q", "park+near+<" + lat + "," + longit + ">");
                put("limit", "2");
                put("addresstype", PlaceType.PARK.toString());
            }
        });
        searches.add(new HashMap<String, String>() {
            {
                put("q", "restaurant+near+<" + lat + "," + longit + ">");
                put("limit", "2");
                put("addresstype", PlaceType.RESTAURANT.toString());
            }
        });
        searches.add(new HashMap<String, String>() {
            {
                put("q", "hospital+near+<" + lat + "," + longit + ">");
                put("limit", "2");
                put("addresstype", PlaceType.HOSPITAL.toString());
            }
        });


        searches.add(new HashMap<String, String>() {
            {
                put("q", "fuels+near+<" + lat + "," + longit + ">");
                put("limit", "2");
                put("addresstype", PlaceType.FUEL.toString());
            }
        });

        searches.add(new HashMap<String, String>() {
            {
                put("q", "town+near+<" + lat + "," + longit + ">");
                put("limit", "2");
                put("addresstype", PlaceType.TOWN.toString());
            }
        });

        searches.add(new HashMap<String, String>() {
            {
                // Multi-word categories join their words with + like the rest of the query.
                put("q", "community+centre+near+<" + lat + "," + longit + ">");
                put("limit", "2");
                put("addresstype", PlaceType.COMMUNITY_CENTRE.toString());
            }
        });

        searches.add(new HashMap<String, String>() {
            {
                put("q", "marketplace+near+<" + lat + "," + longit + ">");
                put("limit", "2");
                put("addresstype", PlaceType.MARKETPLACE.toString());
            }
        });

        searches.add(new HashMap<String, String>() {
            {
                put("q", "post+office+near+<" + lat + "," + longit + ">");
                put("limit", "2");
                put("addresstype", PlaceType.POST_OFFICE.toString());
            }
        });

        searches.add(new HashMap<String, String>() {
            {
                put("q", "town+hall+near+<" + lat + "," + longit + ">");
                put("limit", "2");
                put("addresstype", PlaceType.TOWN_HALL.toString());
            }
        });

        searches.add(new HashMap<String, String>() {
            {
                put("q", "hotel+near+<" + lat + "," + longit + ">");
                put("limit", "2");
                put("addresstype", PlaceType.HOTEL.toString());
            }
        });

        // Replaces any earlier search pool, including the one from the first location update.
        if (placesExecutor != null) {
            placesExecutor.shutdown();
        }
        placesExecutor = Executors.newFixedThreadPool(2);
        PlaceSearcher.searchPlaces(placesExecutor, searches, new PlaceListener() {
            @Override
            public void onPlaceFound(final Place place) {
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addPlace(place);
                        }
                    });
                }
            }
        });
    }

    /**
     * Moves only when the overlay is following and has a location; following is false until
     * location updates start with permission or the first update arrives.
     */
    private void centerOnMyLocation() {
        if (userLocationOverlay.isFollowing() && userLocationOverlay.getLocation() != null) {
            mapView.getController().animateTo(userLocationOverlay.getLocation());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Context ctx = this;
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));

        // Updates are requested on every resume and removed in onPause. Without permission the
        // overlay is not following, so the my-location button does nothing until a location
        // arrives.
        if (shouldTrackLocation) {
            boolean isTracking = startLocationUpdates();
            userLocationOverlay.setFollowing(isTracking);
        }
        // osmdroid requires MapView lifecycle calls to be forwarded, paired with mapView.onPause.
        mapView.onResume();
    }

    /**
     * Registers this activity on each enabled provider for updates every 5000 ms or 10 m, provided
     * fine or coarse location permission is granted. It returns true if at least one request was
     * made, so no enabled providers gives false even with permission.
     */
    boolean startLocationUpdates() {
        boolean hasPermission = false;
        final List<String> matchingProviders = locationManager.getProviders(true);
        for (final String provider : matchingProviders) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                hasPermission = true;
                locationManager.requestLocationUpdates(provider, 5000, 10, this);
            }
        }
        return hasPermission;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The same permission check as startLocationUpdates guards removal.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.removeUpdates(this);

        }
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate.
        unregisterReceiver(gpsTrackReceiver);
        if (placesExecutor != null) {
            placesExecutor.shutdownNow();
        }

        if (addressExecutor != null) {
            addressExecutor.shutdownNow();
        }

        // Purges osmdroid's SQLite tile cache for the source that is active at exit; tiles of the
        // other source stay cached.
        SqlTileWriter cleaner = new SqlTileWriter();
        cleaner.purgeCache((mapView.getTileProvider().getTileSource().name()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes a child's successful result for REQUEST_CODE_DOWNLOAD_ACTIVITY straight on to
        // this activity's caller and closes.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_DOWNLOAD_ACTIVITY) {
            ShareLocationActivity.this.setResult(Activity.RESULT_OK, data);
            ShareLocationActivity.this.finish();
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onConfirm() {
        if (gpsWarnDialog != null) {
            gpsWarnDialog.dismiss();
        }
        if (shouldTrackLocation) {
            boolean isTracking = startLocationUpdates();
            userLocationOverlay.setFollowing(isTracking);
        }

    }

    @Override
    public void onCancel() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.menu_activity_contacts_list, menu);
        // Reuses another screen's menu, hiding search and showing sync, which triggers
        // searchAllNearbyPlaces.
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_sync).setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //respond to menu item selection
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves like the back button.
            onBackPressed();
        } else if (item.getItemId() == R.id.action_sync) {
            // Searches around where the user has panned the map, not around the device location.
            IGeoPoint geoCoordinate = mapView.getMapCenter();
            searchAllNearbyPlaces(geoCoordinate.getLatitude(), geoCoordinate.getLongitude());
        }
        // Returns true for every item, including unknown ones.
        return true;
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d("@@@@@","ON LOCATION CHANGED");
        if (!placesLoaded) {
            Log.d("@@@@@","GET PLACES");
            searchNearbyPlaces(location.getLatitude(),location.getLongitude());
            placesLoaded= true;
            mapView.getController().setZoom(14.5);
            mapView.getController().setCenter(new GeoPoint(location));

        }
        final GeoPoint newLocation = new GeoPoint(location);
        if (!userLocationOverlay.isFollowing()) {
            userLocationOverlay.setFollowing(true);
            mapView.getController().animateTo(newLocation);
        }
        userLocationOverlay.setLocation(newLocation);
        // The overlay gets the accuracy truncated and the label gets it rounded, so 12.6 m becomes
        // 12 on the overlay and 13 in the text.
        userLocationOverlay.setAccuracy((int) location.getAccuracy());
        int accuracy = Math.round(location.getAccuracy());
        accuracyInfo.setText(accuracy + " metreye kadar doğru");
        mapView.invalidate();
    }

    /**
     * Provider changes are left to GpsTrackReceiver, registered in onCreate.
     */
    @Override
    public void onProviderDisabled(String arg0) {
    }

    @Override
    public void onProviderEnabled(String arg0) {
    }

    @Override
    public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
    }

    /**
     * Bubble for one place marker; as an inner class it updates the activity's list and views. On
     * open it highlights its marker and list row and wires the bubble to send the place; on close
     * it clears the shared open flag.
     */
    class PlaceInfoWindow extends InfoWindow {
        private Place place;

        public PlaceInfoWindow(int layoutResId, MapView mapView, Place place) {
            super(layoutResId, mapView);
            this.place = place;
        }

        @Override
        public void onClose() {
            Log.d("!!!", "onclose");
            // Clearing the flag lets scrolling in fullscreen mode geocode the center again.
            setInfoWindowOpen(false);
        }

        @Override
        public void onOpen(Object item) {
            setInfoWindowOpen(true);
            // The item is the marker this window belongs to; every other place marker is reset to
            // the normal icon before this one is highlighted.
            Marker clickedPlace = (Marker) item;
            for (int i = 0; i < mapView.getOverlays().size(); i++) {
                Overlay localOverlayItem = mapView.getOverlays().get(i);

                if (localOverlayItem instanceof Marker) {
                    Marker marker = (Marker) localOverlayItem;
                    if (StringUtils.isNotEmpty(marker.getId()) && marker.getId().equals("placesMarker")) {
                        marker.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_circle_places_location, null));
                    }
                }
            }
            clickedPlace.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_circle_click_location_places, null));
            // Hides the center-pick bubble and animation so only the place bubble is visible.
            infoWindow.setVisibility(android.view.View.GONE);
            markerAnimation.setVisibility(android.view.View.GONE);

            int position = locationAdapter.findPositionById(place.getPlaceId());

            // -1 means the place is no longer in the adapter, for example after sync cleared the
            // list; the method returns before the bubble text and click handler are set.
            if (position == -1) {
                return;
            }
            //list adapter selection color assignment
            for (Place p : places) {
                p.setSelected(false);
            }
            place.setSelected(true);

            layoutManager.smoothScrollToPosition(locationListView, new RecyclerView.State(), position);
            locationAdapter.highlightPlace(place.getPlaceId());
            locationAdapter.notifyDataSetChanged();

            //user bubble and selected location label adjustment
            closeAllInfoWindowsOn(mapView);

            // mView is this window's inflated marker_info_window layout, so these ids are looked
            // up inside it; this local bubbleTitle hides the activity field of the same name.
            LinearLayout bubbleLayout = (LinearLayout) mView.findViewById(R.id.bubble_layout);
            TextView bubbleTitle = (TextView) mView.findViewById(R.id.bubble_title);
            TextView bubbleSendLocationTitle = (TextView) mView.findViewById(R.id.bubble_send_location_text);

            bubbleSendLocationTitle.setVisibility(View.VISIBLE);

            // Only the text before the first comma is shown, so "Park Name, District, City"
            // becomes "Park Name"; a name with no comma is shown whole.
            bubbleTitle.setText(place.getName().split(",")[0]);
            addressDescription.setText(place.getName().split(",")[0]);

            // Tapping the bubble sends this place with its full name. It stops both executors
            // first, then snapshots the map when online or finishes at once with an empty mapuri.
            bubbleLayout.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    //FINISH ACTIVITY
                    Log.d("!!!", "layout onclick");
                    if (placesExecutor != null) {
                        placesExecutor.shutdownNow();
                    }

                    if (addressExecutor != null) {
                        addressExecutor.shutdownNow();
                    }

                    if (NetworkUtils.isOnline(ShareLocationActivity.this)) {
                        MapSnapshotter.captureSnapshotUri(place.getLatitude(), place.getLongitude(), LocationHelper.minDistance, new MapSnapshotter.UriCallback() {
                            @Override
                            public void onUriReady(Uri uri) {
                                Intent returnIntent = new Intent(ShareLocationActivity.this, MessageListActivity.class);
                                returnIntent.putExtra("latitude", String.valueOf(place.getLatitude()));
                                returnIntent.putExtra("longitude", String.valueOf(place.getLongitude()));
                                returnIntent.putExtra("address", place.getName());
                                returnIntent.putExtra("mapuri", uri.toString());
                                setResult(Activity.RESULT_OK, returnIntent);
                                finish();
                            }
                        });
                    }else {
                        Intent returnIntent = new Intent(ShareLocationActivity.this, MessageListActivity.class);
                        returnIntent.putExtra("latitude", String.valueOf(place.getLatitude()));
                        returnIntent.putExtra("longitude", String.valueOf(place.getLongitude()));
                        returnIntent.putExtra("address", place.getName());
                        returnIntent.putExtra("mapuri", "");
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    }

                }
            });

        }
    }

}
