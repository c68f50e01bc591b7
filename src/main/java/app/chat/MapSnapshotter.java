/*
 * Renders a 400 by 300 pixel map image centered on a point with a tinted pin marker, and hands it
 * back either as a cache file Uri or as JPEG bytes. Both public methods wrap captureSnapshot,
 * which sets up osmdroid tiles from Config.getTileServerUrl() and runs a MapSnapshot on a new
 * thread. The snapshot's completion callback becomes BitmapCallback.onBitmapReady or onError.
 * Results arrive asynchronously, and ChatManager must already hold a context when any method is
 * called.
 */
package app.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.melvarex.dev.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.drawing.MapSnapshot;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

public class MapSnapshotter {

    /**
     * Writes the bitmap as JPEG at quality 80 into a new file in the external cache, named by the
     * current time in milliseconds. The Uri is built and passed on even when the file could not be
     * created or written, and a failed render reaches no callback because onError here is empty.
     */
    public static void captureSnapshotUri(double latitude, double longitude, double zoom, UriCallback callback) {
        captureSnapshot(latitude, longitude, zoom, new BitmapCallback() {
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                Context context = ChatManager.getInstance().getContext().getApplicationContext();
                Uri uri=null;
                File file = new File(context.getExternalCacheDir(), System.currentTimeMillis() + ".png");
                // Marks the file for deletion when the virtual machine ends normally.
                file.deleteOnExit();

                try {
                    boolean isCreated = file.createNewFile();
                    // createNewFile returns false if a file of that name already exists; nothing
                    // is written then, yet that file's Uri is still passed on.
                    if (isCreated) {
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("!!!", e.getMessage());
                }
                uri = Uri.fromFile(file);
                if (callback != null) callback.onUriReady(uri);
            }

            @Override
            public void onError(Exception e) {

            }
        });
    }

    /**
     * Same render path, but the JPEG bytes at quality 80 stay in memory; a failed render calls
     * nothing.
     */
    public static void captureSnapshotBytes(double latitude, double longitude, double zoom, ByteArrayCallback callback) {
        captureSnapshot(latitude, longitude, zoom, new BitmapCallback() {
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                byte[] byteArray = stream.toByteArray();
                if (callback != null) callback.onBytesReady(byteArray);
            }

            @Override
            public void onError(Exception e) {

            }
        });
    }

    /**
     * The osmdroid configuration is reloaded from the default shared preferences on every call,
     * before any map object is created.
     */
    private static void captureSnapshot(double latitude, double longitude, double zoom, BitmapCallback callback) {
        Context context = ChatManager.getInstance().getContext().getApplicationContext();
        IConfigurationProvider mapConfig = Configuration.getInstance();
        mapConfig.load(context, PreferenceManager.getDefaultSharedPreferences(context));
        GeoPoint geoPoint = new GeoPoint(latitude, longitude);
        //marker
        Marker mapMarker = new Marker(new MapView(context));
        mapMarker.setPosition(geoPoint);
        // Anchor (0.5, 1) puts the bottom center of the icon on the point, so the pin's tip marks
        // the location.
        mapMarker.setAnchor(0.5f,1);
        mapMarker.setIcon(context.getResources().getDrawable(R.drawable.ic_location_24));
        mapMarker.getIcon().setTint(context.getResources().getColor(R.color.locationMarker));

        List<Overlay> overlays = new ArrayList<>();
        overlays.add(mapMarker);

        // The tile source allows zoom 0 to 19 and fetches 256 pixel PNG tiles from the configured
        // server.
        MapTileProviderBasic tileCache = new MapTileProviderBasic(context, new XYTileSource("Yildiz", 0, 19, 256, ".png", new String[]{Config.getTileServerUrl()}));
        // Projection arguments: the given zoom, a 400 by 300 pixel area centered on the point, no
        // rotation, the map repeated horizontally and vertically, and zero offsets.
        Projection mapViewOptions = new Projection(zoom, 400, 300, geoPoint, 0, true, true, 0, 0);
        MapSnapshot mapRenderer = new MapSnapshot(new MapSnapshot.MapSnapshotable() {
            @Override
            public void callback(MapSnapshot mapRenderer) {
                // Any status other than CANVAS_OK becomes onError; otherwise the snapshot bitmap
                // is copied before it is handed on.
                if (mapRenderer.getStatus() != MapSnapshot.Status.CANVAS_OK) {
                    if (callback != null) callback.onError(new Exception("canvas problem occured!"));
                } else {
                    Bitmap bitmap = Bitmap.createBitmap(mapRenderer.getBitmap());
                    Log.d("!!!", bitmap.toString());
                    if (callback != null) callback.onBitmapReady(bitmap);
                }
            }
        }, 1, tileCache, overlays, mapViewOptions);

        // Rendering runs on its own thread, so captureSnapshot returns before any callback fires.
        Thread thread = new Thread(mapRenderer);
        thread.start();
    }

    public interface UriCallback {
        void onUriReady(Uri uri);
    }

    public interface ByteArrayCallback {
        void onBytesReady(byte[] bytes);
    }

    /**
     * captureSnapshot calls onError when the snapshot status is not CANVAS_OK and onBitmapReady
     * otherwise.
     */
    public interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap);

        void onError(Exception e);
    }


}
