/*
 * Turns a saturation value into a ColorMatrix and applies that matrix to a bitmap through
 * BrightnessUtils.
 */
package app.chat;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

public class SaturationFilter {

    /**
     * saturation runs from -10 (grey) to 10 (the image as it is).
     */
    public static ColorMatrix saturationMatrix(float saturation) {
        ColorMatrix matrix = new ColorMatrix();
        // Maps -10..10 onto 0..1: -10 gives 0 (grey), 0 gives 0.5, and 10 gives 1 (unchanged).
        matrix.setSaturation((saturation + 10f) / 20f);
        return matrix;
    }

    public static Bitmap adjustSaturation(Bitmap source, float saturation) {
        return BrightnessUtils.applyColorMatrix(source, saturationMatrix(saturation));
    }
}
