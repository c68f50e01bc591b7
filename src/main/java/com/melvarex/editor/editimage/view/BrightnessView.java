/*
 * Holds one brightness value. Each setBright replaces the view's colour filter with a
 * ColorMatrixColorFilter built from BrightnessUtils.brightnessMatrix, which changes only how the
 * view draws, not the bitmap behind it.
 */
package com.melvarex.editor.editimage.view;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.chat.BrightnessUtils;

/**
 * Preview of the brightness panel: shows the bitmap through the brightness colour filter.
 */
public class BrightnessView extends AppCompatImageView {
    /**
     * Starts at 0, but no filter is set until setBright is first called.
     */
    private float bright = 0f;

    public BrightnessView(Context context) {
        super(context);
    }

    public BrightnessView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getBright() {
        return bright;
    }

    public void setBright(float bright) {
        this.bright = bright;
        setColorFilter(new ColorMatrixColorFilter(BrightnessUtils.brightnessMatrix(bright)));
    }
}
