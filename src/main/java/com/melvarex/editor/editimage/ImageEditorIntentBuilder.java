/*
 * Builds the launch intent for EditImageActivity. The constructor stores both paths under the
 * activity's keys, each feature method adds a boolean extra set to true under its own key, and
 * build returns that same intent object. Calls made on the builder after build therefore still
 * change the intent already handed out.
 */
package com.melvarex.editor.editimage;

import android.content.Context;
import android.content.Intent;

/**
 * Builds the intent that opens EditImageActivity on the image at sourcePath; the edited image is
 * written to outputPath.
 */
public class ImageEditorIntentBuilder {
    private final Intent intent;

    public ImageEditorIntentBuilder(Context context, String sourcePath, String outputPath) {
        intent = new Intent(context, EditImageActivity.class);
        intent.putExtra(EditImageActivity.SOURCE_PATH, sourcePath);
        intent.putExtra(EditImageActivity.OUTPUT_PATH, outputPath);
    }

    /**
     * Feature flags are only ever set to true, so calling one twice is harmless, and this builder
     * offers no way to clear one.
     */
    private ImageEditorIntentBuilder with(String feature) {
        intent.putExtra(feature, true);
        return this;
    }

    public ImageEditorIntentBuilder withAddText() {
        return with("add_text_feature");
    }

    public ImageEditorIntentBuilder withPaintFeature() {
        return with("paint_feature");
    }

    public ImageEditorIntentBuilder withFilterFeature() {
        return with("filter_feature");
    }

    public ImageEditorIntentBuilder withRotateFeature() {
        return with("rotate_feature");
    }

    public ImageEditorIntentBuilder withCropFeature() {
        return with("crop_feature");
    }

    public ImageEditorIntentBuilder withBrightnessFeature() {
        return with("brightness_feature");
    }

    public ImageEditorIntentBuilder withSaturationFeature() {
        return with("saturation_feature");
    }

    public ImageEditorIntentBuilder withBeautyFeature() {
        return with("beauty_feature");
    }

    public ImageEditorIntentBuilder withStickerFeature() {
        return with("sticker_feature");
    }

    /**
     * Unlike the feature flags, this stores the given value. forcePortrait(false) therefore writes
     * an explicit false, which the activity treats the same as leaving the extra out.
     */
    public ImageEditorIntentBuilder forcePortrait(boolean force) {
        intent.putExtra(EditImageActivity.FORCE_PORTRAIT, force);
        return this;
    }

    /**
     * Returns the builder's own intent, not a copy.
     */
    public Intent build() {
        return intent;
    }
}
