/*
 * Holds one saturation value. Each setSaturation replaces the view's colour filter with a
 * ColorMatrixColorFilter from SaturationFilter.saturationMatrix, which changes only drawing, not
 * the bitmap behind it.
 */
package com.melvarex.editor.editimage.view;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.chat.SaturationFilter;

/**
 * Preview of the saturation panel: shows the bitmap through the saturation colour filter.
 */
public class SaturationView extends AppCompatImageView {
    /**
     * Starts at 10, but no filter is applied until setSaturation is first called.
     */
    private float saturation = 10f;

    public SaturationView(Context context) {
        super(context);
    }

    public SaturationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
        setColorFilter(new ColorMatrixColorFilter(SaturationFilter.saturationMatrix(saturation)));
    }
}
