/*
 * Changes how the record button lifts clipping: starting at the given view, it turns off child and
 * padding clipping on each ViewGroup, then repeats on that view's parent. It stops at a view with
 * no parent, which itself stays unchanged.
 */
package com.melvarex.dev.ui.messages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.devlomi.record_view.RecordButton;

public class CustomRecordButton extends RecordButton {
    public CustomRecordButton(Context context) {
        super(context);
    }

    public CustomRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRecordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setClip(View v) {
        if (v.getParent() != null) {
            if (v instanceof ViewGroup) {
                ((ViewGroup) v).setClipChildren(false);
                ((ViewGroup) v).setClipToPadding(false);
            }

            // The climb also ends at a parent that is not a View, such as the root of the window's
            // view hierarchy.
            if (v.getParent() instanceof View) {
                setClip((View) v.getParent());
            }
        }

    }
}
