/*
 * Displays a bitmap through three matrices. baseMatrix fits the drawable into the view according
 * to displayType, suppMatrix holds the user's zoom and pan, and displayMatrix is base followed by
 * supp, handed to setImageMatrix. Every change goes through applyMatrix, which recombines them. A
 * new bitmap or display type refits and discards the zoom; a layout change only refits. Pinch zoom
 * keeps suppMatrix's scale between 1 and 5, panning works only while zoomed in, and a double tap
 * resets.
 */
package com.melvarex.editor.editimage.view.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The editor's main image: fits the bitmap into the view and lets the user zoom and pan it.
 * getImageViewMatrix maps bitmap coordinates to view coordinates.
 */
public class ImageViewTouchBase extends AppCompatImageView {

    public enum DisplayType {
        /** The bitmap keeps its own size. */
        NONE,
        /** The bitmap is scaled to fit the view. */
        FIT_TO_SCREEN,
        /** The bitmap is scaled down to fit only when it is bigger than the view. */
        FIT_IF_BIGGER
    }

    private DisplayType displayType = DisplayType.FIT_TO_SCREEN;
    private boolean scaleEnabled = true;
    /**
     * suppMatrix is applied after baseMatrix, in view coordinates, so pinch focus points and
     * scroll distances in view pixels can be posted to it directly.
     */
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector panDetector;

    public ImageViewTouchBase(Context context) {
        this(context, null);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ImageView uses setImageMatrix only with ScaleType.MATRIX; any other scale type would
        // ignore these matrices.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float current = getScale();
                // Keeps the total zoom within 1 to 5. Example: at zoom 4 a pinch factor of 1.5
                // becomes max(0.25, min(1.5, 1.25)) = 1.25, ending at 5; at zoom 1 a factor of 0.8
                // becomes 1.
                float factor = Math.max(1f / current, Math.min(detector.getScaleFactor(), 5f / current));
                suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        panDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Panning only works while zoomed in. GestureDetector's distances are previous
                // minus current, so negating them moves the image with the finger.
                if (getScale() > 1f) {
                    suppMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap drops all zoom and pan, returning to the base fit.
                suppMatrix.reset();
                applyMatrix();
                return true;
            }
        });
    }

    public void setDisplayType(DisplayType type) {
        displayType = type;
        // Changing the display type also discards the user's zoom and pan.
        suppMatrix.reset();
        updateBaseMatrix();
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        suppMatrix.reset();
        // Before layout the view is 0 by 0, so baseMatrix stays identity until onLayout refits it.
        updateBaseMatrix();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Refits only when the bounds changed; the user's zoom in suppMatrix is kept.
        if (changed) {
            updateBaseMatrix();
        }
    }

    /** A copy of the matrix that maps the bitmap onto the view. */
    public Matrix getImageViewMatrix() {
        // Returns a copy, so callers can invert or modify it without moving the image.
        return new Matrix(displayMatrix);
    }

    public float getScale() {
        float[] values = new float[9];
        suppMatrix.getValues(values);
        // MSCALE_X equals the zoom factor because suppMatrix only ever receives uniform scales and
        // translations.
        return values[Matrix.MSCALE_X];
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!scaleEnabled) {
            // With scaling disabled, touches get plain ImageView handling and the matrices stay as
            // they are.
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        // The pan detector is fed only while no pinch is in progress, so a two-finger pinch does
        // not also scroll.
        if (!scaleDetector.isInProgress()) {
            panDetector.onTouchEvent(event);
        }
        return true;
    }

    private void updateBaseMatrix() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        baseMatrix.reset();
        if (drawable != null && viewWidth > 0 && viewHeight > 0) {
            float width = drawable.getIntrinsicWidth();
            float height = drawable.getIntrinsicHeight();
            // The smaller ratio makes the whole bitmap fit. Example: 4000x3000 in a 1080x1920 view
            // gives min(0.27, 0.64) = 0.27, so the image is 1080x810 with a top offset of (1920 -
            // 810) / 2 = 555.
            float scale = Math.min(viewWidth / width, viewHeight / height);
            // NONE always keeps scale 1. FIT_IF_BIGGER keeps 1 where fitting would enlarge a small
            // bitmap. FIT_TO_SCREEN may enlarge.
            if (displayType == DisplayType.NONE || (displayType == DisplayType.FIT_IF_BIGGER && scale > 1f)) {
                scale = 1f;
            }
            baseMatrix.postScale(scale, scale);
            baseMatrix.postTranslate((viewWidth - width * scale) / 2f, (viewHeight - height * scale) / 2f);
        }
        // Applied even when baseMatrix stayed identity for lack of a drawable or a size.
        applyMatrix();
    }

    private void applyMatrix() {
        // The order matters: base first, then supp, so the user's zoom acts on the already fitted
        // image.
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        setImageMatrix(displayMatrix);
    }
}
