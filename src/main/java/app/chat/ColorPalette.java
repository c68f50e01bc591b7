package app.chat;

import com.melvarex.dev.R;

/**
 * The colours given to chat members' names and reply badges, picked by index.
 */
public class ColorPalette {
    private static final int[] COLORS = {
            R.color.memberColor0, R.color.memberColor1, R.color.memberColor2, R.color.memberColor3,
            R.color.memberColor4, R.color.memberColor5, R.color.memberColor6, R.color.memberColor7
    };

    /** The colour resource for the index; indexes past the palette wrap around. */
    public static int getColor(int index) {
        return COLORS[Math.abs(index) % COLORS.length];
    }
}
