/*
 * Stand-in for RecordView's RecordButton (com.devlomi.record_view). No registry serves the library.
 * An image button that is held to record: once given its RecordView, it hands that view its
 * touches (press, slide, let go or a touch taken away) and grows while held. It may draw outside
 * its parents: once attached, it calls setClip(this), which by default turns off child and
 * padding clipping up the view tree.
 */
package com.devlomi.record_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

public class RecordButton extends AppCompatImageView {

    private RecordView recordView;

    public RecordButton(Context context) {
        super(context);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRecordView(RecordView recordView) {
        this.recordView = recordView;
    }

    public void setClip(View v) {
        if (v.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) v.getParent();
            parent.setClipChildren(false);
            parent.setClipToPadding(false);
            setClip(parent);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setClip(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recordView == null) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setScaleX(1.5f);
                setScaleY(1.5f);
                recordView.onActionDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                recordView.onActionMove(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setScaleX(1f);
                setScaleY(1f);
                recordView.onActionUp(event.getActionMasked() == MotionEvent.ACTION_CANCEL);
                break;
        }
        return true;
    }
}
