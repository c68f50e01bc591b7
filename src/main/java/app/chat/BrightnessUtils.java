/*
 * Brightens or darkens a bitmap by drawing it through a colour matrix onto a new ARGB_8888 bitmap
 * of the same size, leaving the source untouched.
 */
package app.chat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class BrightnessUtils {

    /**
     * bright runs from -10 to 10 (0 keeps the image); each step adds 12 to every colour channel.
     */
    public static ColorMatrix brightnessMatrix(float bright) {
        // For example, bright 5 gives an offset of 60, so a red of 100 becomes 160. Bright -10
        // gives -120, and results are clamped to 0..255. Alpha is never shifted.
        float offset = bright * 12f;
        return new ColorMatrix(new float[]{
                1, 0, 0, 0, offset,
                0, 1, 0, 0, offset,
                0, 0, 1, 0, offset,
                0, 0, 0, 1, 0});
    }

    public static Bitmap applyBrightness(Bitmap source, float bright) {
        return applyColorMatrix(source, brightnessMatrix(bright));
    }

    static Bitmap applyColorMatrix(Bitmap source, ColorMatrix matrix) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        return result;
    }
}
