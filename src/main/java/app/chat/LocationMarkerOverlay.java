package app.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.melvarex.dev.R;

import androidx.core.content.res.ResourcesCompat;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * Draws the marker bitmap rotated by bearing and centred on location, with an optional accuracy
 * circle underneath.
 */
public class LocationMarkerOverlay extends Overlay {

    /** Kullanıcının konumunu temsil eden nesne */
    protected GeoPoint location;

    /** Harita üzerindeki işaretçinin yönünü temsil eden değer */
    protected float bearing = 0.0f;

    /** Harita üzerinde işaretçinin resmini temsil eden nesne */
    protected Bitmap bitmap;

    /** İşaretçi resminin çiziminde kullanılan Paint nesnesi */
    protected Paint bitmapPaint = new Paint();

    /** Doğruluk dairesinin çiziminde kullanılan Paint nesnesi */
    protected Paint circlePaint = new Paint();

    /** Rotasyon hesapları için kullanılan dönüşüm matrisi (transformation matrix) */
    private final Matrix rotationMatrix = new Matrix();

    /** Temp değişken ekranın çizim aşamasında kullanılır. */
    private final Point screenPoint = new Point();

    /** Döndürme merkezinin x koordinatı */
    private float pivotX;

    /** Döndürme merkezinin y koordinatı */
    private float pivotY;

    /** Bitmap resminin yükseklik değişkeni */
    private int height;

    /** Bitmap resminin genişlik değişkeni*/
    private int width;

    /** Konum dogrulugunu temsil eden değişken. */
    private int accuracy = 0;

    /** Konum dogrulugu uygulanmali mi degiskeni */
    private boolean showAccuracy = true;

    /** Harita kullanıcının konumunu takip ediyor mu */
    private boolean following = false;

    /** İşaretçi resmini yükleyerek overlay'i oluşturur.
     * @param context Bağlam
     * */
    public LocationMarkerOverlay(Context context) {
        Drawable dd = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_circle_my_location, null);
        // Without the drawable no bitmap is set, and the size and pivot fields stay 0.
        if (dd != null)
            setBitmap(ImageUtils.drawableToBitmap(dd));

        /** Alan dolgu rengi mavi yapiliyor */
        circlePaint.setColor(Color.BLUE);
        /** Anti-Aliasing Active  */
        circlePaint.setAntiAlias(true);

    }

    /** Harita üzerinde işaretçi olarak kullanılacak resmi ayarlar.
     * @param bitmap Haritada gösterilecek işaretçinin görüntüsüdür.
     * */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // The pivot is the centre of the pixel grid: a 48 px wide bitmap gives 48/2 - 0.5 = 23.5,
        // midway between pixels 0 and 47. bitmap must be non-null.
        this.pivotX = this.bitmap.getWidth() / 2f - 0.5f;
        this.pivotY = this.bitmap.getHeight() / 2f - 0.5f;
        // These are the source size for each rotated copy. A 45° turn of a 48x48 bitmap yields
        // about 68x68, which is why drawing centres on the copy's own size.
        this.height = this.bitmap.getHeight();
        this.width = this.bitmap.getWidth();
    }

    /**  Kullanıcının şu anki konumunu ayarlayan metod.
     * @param location Kullanıcının aktif konumunu temsil eden nesne.
     * */
    public void setLocation(GeoPoint location) {
        this.location = location;
    }

    /**
     *
     * @return Kullanıcının aktif konumunu temsil eden nesne döner
     */
    public GeoPoint getLocation() {
        return this.location;
    }

    /** Konum doğruluğunu metre cinsinden ayarlar.
     * @param  accuracy Doğruluk dairesinin yarıçapı.
     * */
    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    public boolean isFollowing() {
        return following;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    /**
     * Paint nesnelerini serbest bırakır.
     * @param mapView Harita gorunumu.
     */
    @Override
    public void onDetach(MapView mapView) {
        // Both paints are dropped, so no draw call may follow this one.
        this.bitmapPaint = null;
        this.circlePaint = null;
    }

    /**
     * @param canvas Harita Canva nesnesini temsil eden bir değişken.
     * @param projection Projeksiyon alanının zoom değerlendirmeleri için kullanılan bir değişken nesnesi
     */
    @Override
    public void draw(Canvas canvas, Projection projection) {
        if (location != null) {
            projection.toPixels(location, this.screenPoint);

            /** Metre cinsinden verilen konum doğrulugunu zoom skalasına göre pixel boyutuna çevirmek için kullanılan değişken */
            float radius;

            // The circle needs accuracy above 10 and a radius over 8 pixels, so small circles are
            // never drawn under the marker.
            if (showAccuracy && (accuracy > 10)) {
                radius = projection.metersToPixels(accuracy, location.getLatitude(), projection.getZoomLevel());

                if (radius > 8.0f) {
                    /** Alanın iç kısmı saydam yapılıyor */
                    circlePaint.setAntiAlias(false);
                    // setAlpha after setColor keeps the blue but sets alpha to 2 of 255, nearly
                    // transparent. The stroke pass repeats it because each pass reconfigures the
                    // shared paint.
                    circlePaint.setAlpha(2);
                    circlePaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(screenPoint.x, screenPoint.y, radius, circlePaint);
                    /** Dış sınırını çiziyoruz */
                    circlePaint.setAntiAlias(true);
                    circlePaint.setAlpha(2);
                    circlePaint.setStyle(Paint.Style.STROKE);
                    canvas.drawCircle(screenPoint.x, screenPoint.y, radius, circlePaint);

                }
            }

            /** Rotasyon gerçekleştiriliyor Matrix ve setRotate metodu yardımıyla */
            rotationMatrix.setRotate(this.bearing, pivotX, pivotY);
            /** Dönen yöne göre görselin rotasyonunu gerçekleştiriyoruz.*/
            Bitmap bmRotated = Bitmap.createBitmap(bitmap, 0, 0, width, height, rotationMatrix, false);
            /** Döndürülmüş resim konumun ortasına çiziliyor */
            canvas.drawBitmap(bmRotated, (screenPoint.x) - (bmRotated.getWidth() / 2), (screenPoint.y) - (bmRotated.getHeight() / 2), bitmapPaint);
        }
    }

}
