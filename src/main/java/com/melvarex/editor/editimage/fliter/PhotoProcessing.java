/*
 * Smooths and whitens a bitmap in place. Its pixels are copied into a row-major ARGB array,
 * skin-coloured pixels are blended toward a box-blurred copy, every channel of every pixel is then
 * mapped through a log curve, and the array is written back. setPixels requires a mutable bitmap.
 * The blur is built from two one-dimensional passes over the same flat array, first along rows and
 * then along columns.
 */
package com.melvarex.editor.editimage.fliter;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Skin smoothing and whitening on a mutable bitmap, in place.
 */
public class PhotoProcessing {

    /**
     * smoothLevel blurs skin-coloured pixels (a box blur of that radius, blended in by level / 10);
     * whiteLevel lifts the tones with a log curve. Level 0 leaves that step out.
     */
    public static void handleSmoothAndWhiteSkin(Bitmap bitmap, int smoothLevel, int whiteLevel) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Row-major with stride width, so pixel (x, y) sits at index y * width + x.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        if (smoothLevel > 0) {
            int[] blurred = boxBlur(pixels, width, height, smoothLevel);
            // The level is both the blur radius and the blend weight: level 3 gives radius 3 and
            // weight 0.3. From level 10 up the weight stays at 1 while the radius keeps growing.
            float weight = Math.min(1f, smoothLevel / 10f);
            for (int i = 0; i < pixels.length; i++) {
                // The blur is computed for the whole image, but only pixels passing isSkin take
                // it; all other pixels keep their original value.
                if (isSkin(pixels[i])) {
                    pixels[i] = blend(pixels[i], blurred[i], weight);
                }
            }
        }

        if (whiteLevel > 0) {
            // Example with whiteLevel 1, so beta is 2: input 128 gives ln(1.502) / ln(2) ≈ 0.587,
            // times 255 ≈ 150. For any level, 0 maps to 0 and 255 to 255.
            double beta = 1 + whiteLevel;
            int[] curve = new int[256];
            for (int v = 0; v < 256; v++) {
                curve[v] = (int) Math.round(255 * Math.log(v / 255.0 * (beta - 1) + 1) / Math.log(beta));
            }
            for (int i = 0; i < pixels.length; i++) {
                int c = pixels[i];
                // The curve is applied to every pixel, not only skin, and alpha is kept unchanged.
                pixels[i] = Color.argb(Color.alpha(c), curve[Color.red(c)], curve[Color.green(c)], curve[Color.blue(c)]);
            }
        }

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    private static boolean isSkin(int c) {
        int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
        // Computes JPEG-style YCbCr chroma, then tests a fixed box: Cb between 77 and 127 and Cr
        // between 133 and 173.
        double cb = 128 - 0.168736 * r - 0.331264 * g + 0.5 * b;
        double cr = 128 + 0.5 * r - 0.418688 * g - 0.081312 * b;
        return cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173;
    }

    /**
     * A per-channel linear mix truncated to int, keeping a's alpha; weight 1 returns b's colour.
     */
    private static int blend(int a, int b, float weight) {
        return Color.argb(Color.alpha(a),
                (int) (Color.red(a) * (1 - weight) + Color.red(b) * weight),
                (int) (Color.green(a) * (1 - weight) + Color.green(b) * weight),
                (int) (Color.blue(a) * (1 - weight) + Color.blue(b) * weight));
    }

    /** A horizontal then vertical running-sum box blur. */
    private static int[] boxBlur(int[] src, int width, int height, int radius) {
        int[] tmp = new int[src.length];
        int[] out = new int[src.length];
        // The first pass walks rows (step 1, lineStep width) into tmp. The second walks columns
        // (step width, lineStep 1) reading tmp, so the vertical pass blurs the horizontal result.
        pass(src, tmp, width, height, radius, 1, width);
        pass(tmp, out, height, width, radius, width, 1);
        return out;
    }

    private static void pass(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                int r = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the edges, so n shrinks there: with radius 2, index 0
                // averages 3 pixels while a middle index averages 5. Alpha is taken from the
                // centre pixel.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int c = in[base + k * step];
                    r += Color.red(c);
                    g += Color.green(c);
                    b += Color.blue(c);
                    n++;
                }
                int c = in[base + i * step];
                out[base + i * step] = Color.argb(Color.alpha(c), r / n, g / n, b / n);
            }
        }
    }
}
