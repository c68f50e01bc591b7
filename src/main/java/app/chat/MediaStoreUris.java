/*
 * Chooses the MediaStore image and video collection URIs by Android version.
 */
package app.chat;

import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

/**
 * MediaStore collections the picker reads, and the extra that carries its PickerConfig.
 */
public final class MediaStoreUris {
    public static final String EXTRA_PICKER_CONFIG = "EXTRA_PICKER_CONFIG";

    private MediaStoreUris() {
    }

    public static Uri getImagesUri() {
        // From Android Q on, the URI comes from getContentUri with VOLUME_EXTERNAL; older versions
        // use the fixed EXTERNAL_CONTENT_URI constant.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    public static Uri getVideosUri() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }
}
