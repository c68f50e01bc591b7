/*
 * Applies the app's stored theme setting to AppCompat's default night mode, and reads the night
 * bits of the current configuration to pick avatar drawables for groups and people.
 */
package app.chat;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import com.melvarex.dev.R;

public class DarkModeUtils {

    /**
     * Setting "0", "1" or "2" maps to night mode -1 (follow system), 1 (no) or 2 (yes). Any other value changes nothing.
     * A null setting, or any other exception, is swallowed.
     */
    public static void applyTheme() {
        try {
            String theme = ChatManager.getInstance()
                    .getContactsHandlerImpl()
                    .getSettings()
                    .getVisibilityMode();
            switch (theme) {
                // The setting is compared as exact text, so values such as "01" or " 1" match no
                // case and leave the night mode unchanged.
                case "0":
                    Log.e("ThemeManager", "applyTheme: DEVICE DEFAULT");
                    AppCompatDelegate.setDefaultNightMode(-1);
                    break;
                case "1":
                    Log.e("ThemeManager", "applyTheme: LIGHT THEME");
                    AppCompatDelegate.setDefaultNightMode(1);
                    break;
                case "2":
                    Log.e("ThemeManager", "applyTheme: DARK THEME");
                    AppCompatDelegate.setDefaultNightMode(2);
                    break;
            }
        } catch (Exception e) {
        }
    }

    /*
        UI Mode Dark : UI_MODE_NIGHT_YES
        UI Mode Light : UI_MODE_NIGHT_NO
     */
    public static boolean isDarkMode(Context context) {
        // Masking uiMode with UI_MODE_NIGHT_MASK isolates the night bits from the other mode bits;
        // UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED both give false.
        int nightModeFlags = context.getResources()
                .getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK;
        return nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Chooses one of four 56dp drawables, first by group or person and then by whether the current
     * configuration is dark, and returns its resource ID.
     */
    public static int getAvatarResource(Context context, boolean isGroup) {
        if (isGroup) {
            if (DarkModeUtils.isDarkMode(context)) {
                return R.drawable.ic_group_avatar_night_56dp;
            } else {
                return R.drawable.ic_group_avatar_light_56dp;
            }
        } else {
            if (DarkModeUtils.isDarkMode(context)) {
                return R.drawable.ic_person_avatar_dark_56dp;
            } else {
                return R.drawable.ic_person_avatar_light_56dp;
            }
        }
    }
}
