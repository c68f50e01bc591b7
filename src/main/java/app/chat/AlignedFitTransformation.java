/*
 * Scales a bitmap so it covers the target size and crops the overflow at a chosen position, as a
 * Glide bitmap transformation. transform takes a bitmap of the target size from the pool, and
 * fitBitmap draws the scaled source into it and returns it. When fitBitmap returns something else,
 * transform recycles the pooled bitmap. Both alignment fractions go into the disk cache key, so
 * results with different alignment are cached apart.
 */
package app.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public class AlignedFitTransformation
        extends BitmapTransformation {

    /**
     * Fraction of the horizontal overflow to shift by when the scaled source is wider than the
     * target: 0 keeps the left edge, 1 shows the right edge and 0.5 centres it. Values are not
     * clamped.
     */
    private float alignX;
    private float alignY;

    /**
     * The context argument is neither stored nor used.
     */
    public AlignedFitTransformation(Context context,
                                    float alignX,
                                    float alignY) {
        this.alignX = alignX;
        this.alignY = alignY;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The class name and both alignment values are added to the cache key.
        messageDigest.update((getClass().getName() + ":" + alignX + "," + alignY)
                .getBytes(Charset.forName("UTF-8")));
    }

    @Override
    protected Bitmap transform(BitmapPool pool,
                       Bitmap toTransform,
                       int width,
                       int height) {
        Bitmap inBitmap = pool.get(width,
                height,
                toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888);
        Bitmap bitmap = fitBitmap(inBitmap,
                toTransform,
                width,
                height,
                alignX,
                alignY);
        // If fitBitmap returned the source itself (same size) or null, the pooled bitmap was never
        // drawn into, so it is recycled here.
        if (inBitmap != null && inBitmap != bitmap) {
            inBitmap.recycle();
        }
        return bitmap;
    }

    private static Bitmap fitBitmap(Bitmap inBitmap,
                                    Bitmap bitmap,
                                    int width,
                                    int heigh,
                                    float alignX,
                                    float alignY) {
        if (bitmap == null) {
            return null;
        } else if (bitmap.getWidth() == width && bitmap.getHeight() == heigh) {
            return bitmap;
        }
        // scale to fill the target and shift the overflow by the alignment factors
        Matrix matrix = new Matrix();
        float w, h, dx, dy;
        // Compares aspect ratios by cross-multiplying. For a 200x100 source into 100x100, 20000 >
        // 10000, so the scale is 100/100 = 1, and with alignX 0.5, dx = (100 - 200) * 0.5 = -50.
        if (bitmap.getWidth() * heigh > width * bitmap.getHeight()) {
            w = (float) heigh / bitmap.getHeight();
            dx = (width - bitmap.getWidth() * w) * alignX;
            dy = 0;
        } else {
            w = (float) width / bitmap.getWidth();
            dx = 0;
            dy = (heigh - bitmap.getHeight() * w) * alignY;
        }
        matrix.setScale(w, w);
        // Rounds by adding 0.5 and truncating toward zero, so -50 stays -50 and -49.7 becomes -49.
        matrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
        if (inBitmap == null) {
            inBitmap = Bitmap.createBitmap(width,
                    heigh,
                    getConfigOrDefault(bitmap));
        }
        // Carries the source's hasAlpha flag over to the target bitmap.
        TransformationUtils.setAlpha(bitmap,
                inBitmap);
        Canvas canvas = new Canvas(inBitmap);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        canvas.drawBitmap(bitmap,
                matrix,
                paint);
        return inBitmap;
    }

    private static Bitmap.Config getConfigOrDefault(Bitmap bitmap) {
        return bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
    }
}
