/*
 * Opens the image editor on the given image with every listed editing feature turned on and
 * portrait forced, passing the recipients string as an intent extra. The output path is always
 * temp.jpg in the app cache, so each launch overwrites the previous result. Request code 1923
 * identifies the returned result, and any exception is only logged.
 */
package app.chat;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.melvarex.editor.editimage.EditImageActivity;
import com.melvarex.editor.editimage.ImageEditorIntentBuilder;

import java.io.File;

public class EditImageLauncher {

    public static void launchEditImage(Activity activity, String imagePath, String recipients) {
        try {
            File file = new File(activity.getCacheDir(), "temp.jpg");
            Intent it = new ImageEditorIntentBuilder(activity, imagePath, file.getAbsolutePath())
                    .withAddText().withPaintFeature().withFilterFeature().withRotateFeature().withCropFeature().withBrightnessFeature().withSaturationFeature().withBeautyFeature()
                    .withStickerFeature().forcePortrait(true)
                    .build();
            it.putExtra("recipients", recipients);

            EditImageActivity.start(activity, it, 1923);
        } catch (Exception e) {
            Log.e("Demo App", e.getMessage());
        }
    }
}
