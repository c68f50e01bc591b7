/*
 * A full-width horizontal line whose color comes from the Divider styleable attribute, falling
 * back to R.color.divider, and whose height comes from R.dimen.divider_height.
 */
package com.melvarex.dev.ui.customviews;


import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.dev.R;

public class Divider extends View {

    public Divider(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.Divider,
                0, 0);

        int primaryColour;
        try {
            // Index 0 is the first attribute of the Divider styleable.
            primaryColour = a.getColor(0, getResources().getColor(R.color.divider));
        } finally {
            // Recycled in finally so the typed array is released even if reading the color throws.
            a.recycle();
        }

        int height = getResources().getDimensionPixelSize(R.dimen.divider_height);
        // The view sets its own layout params in the constructor: match-parent wide and
        // divider_height tall in pixels.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        setBackgroundColor(primaryColour);
    }

}
