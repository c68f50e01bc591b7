/*
 * Converts dp values to pixels using the display density, read lazily from the first context
 * passed in and kept in a static field.
 */
package app.chat;

import android.content.Context;
import android.util.DisplayMetrics;

public class DensityUtils {

    private static float density = 1.0f;

    /**
     * Converts dp to px based on context display density
     */
    public static int dpToPx(float dp,
                             Context context) {
        // The value 1 doubles as the not-loaded marker, so on a density-1 display or after a
        // failed load, every call reads the density again.
        if (density == 1) {
            // We haven't loaded density yet
            loadDensity(context);
        }
        if (dp == 0) {
            return 0;
        }
        // Rounds up: density 2.625 times 1 dp gives 2.625, which is returned as 3.
        return (int) Math.ceil(density * dp);
    }

    private static void loadDensity(Context context) {
        try {
            DisplayMetrics metrics = context
                    .getResources()
                    .getDisplayMetrics();
            density = metrics.density;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
