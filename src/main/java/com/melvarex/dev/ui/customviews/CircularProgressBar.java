package com.melvarex.dev.ui.customviews;

import androidx.core.content.ContextCompat;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.melvarex.dev.R;

/**
 * Draws a faint full circle as the track and, over it, an arc from the top whose sweep is progress
 * / max of 360 degrees.
 */
public class CircularProgressBar extends View {

    private Paint backgroundPaint;
    private Paint progressPaint;

    private RectF progressBounds;
    private float strokeWidth = 4;
    private float progress = 0;
    private int min = 0;
    private int max = 100;
    /**
     * Canvas angles start at three o'clock and grow clockwise, so -90 starts the arc at twelve
     * o'clock.
     */
    private int startAngle = -90;
    /**
     * Field initializers run after the View constructor, so getContext() is already set here.
     */
    private int color = ContextCompat.getColor(getContext(),R.color.rowSenderReplyText);

    public float getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Sets the width of the background and progress strokes.
     *
     * @param strokeWidth stroke width
     */
    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        // The arc bounds are inset by half the stroke in onMeasure, so a new width needs
        // requestLayout as well as invalidate.
        backgroundPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeWidth(strokeWidth);

        invalidate();
        requestLayout();

    }

    /**
     * The current progress indicated by an arc corresponding to it's length up to the max value.
     *
     * @return current progress
     */
    public float getProgress() {
        return progress;
    }

    /**
     * Sets the current progress; the arc covers {@code progress / max} of the circle.
     *
     * @param progress current progress
     */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();

    }

    /**
     * The minimum progress value, defaults to 0
     *
     * @return minimum progress
     */
    public int getMin() {
        return min;
    }

    /**
     * Minimum progress value, defaults to 0
     *
     * @param min minimum progress
     */
    public void setMin(int min) {
        this.min = min;
        invalidate();

    }

    public int getMax() {
        return max;
    }

    /**
     * Maximum value of the progress.
     *
     * @param max maximum value
     */
    public void setMax(int max) {
        this.max = max;
        invalidate();

    }

    public int getColor() {
        return color;
    }

    /**
     * Sets the color of the progress bar in INT format, things like 0xff56FF30 or Color#BLUE, etc.
     *
     * @param color progress stroke color
     */
    public void setColor(int color) {
        this.color = color;

        // The track uses the same color at 30% of its alpha, e.g. alpha 255 becomes 77.
        this.backgroundPaint.setColor(scaleColorAlpha(color, 0.3F));
        this.progressPaint.setColor(color);
        invalidate();
        requestLayout();

    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        progressBounds = new RectF();
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.CircularProgressBar,
                0, 0);

        try {
            // Indices 0 to 4 address the styleable attributes in declared order, and each read
            // keeps the field default when the attribute is absent.
            strokeWidth = a.getDimension(3, strokeWidth);
            progress = a.getFloat(2, progress);
            color = a.getInt(4, color);
            min = a.getInt(1, min);
            max = a.getInt(0, max);
        } finally {
            // Recycled in finally so a failing read still returns the TypedArray.
            a.recycle();
        }

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(scaleColorAlpha(this.color, 0.3f));
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(color);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawOval(progressBounds, backgroundPaint);
        // min plays no part in drawing. For example, progress 25 with max 100 gives a 90 degree
        // sweep.
        float angle = 360 * progress / max;
        canvas.drawArc(progressBounds, startAngle, angle, false, progressPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

        // Keep the view square and inset the bounds by half the stroke so the ring is not clipped
        int finalValue = Math.min(width, height);
        setMeasuredDimension(finalValue, finalValue);
        progressBounds.set(
                0f + strokeWidth / 2,
                0f + strokeWidth / 2,
                finalValue - strokeWidth / 2,
                finalValue - strokeWidth / 2
        );
    }

    public int scaleColorAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    public void setProgressWithAnimation(float progress) {
        ObjectAnimator animator;

        // ObjectAnimator drives the "progress" property through setProgress(float) by reflection,
        // so renaming that setter stops the animation. It runs from the current value to the
        // target.
        animator = ObjectAnimator.ofFloat(this, "progress", progress);

        // Lasts 1.5 seconds and slows toward the end.
        animator.setDuration(1500);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }
}
