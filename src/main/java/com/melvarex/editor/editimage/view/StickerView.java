/*
 * Keeps picture stickers, each a bitmap with a matrix, in insertion order and draws them in that
 * order, so later ones lie on top. ACTION_DOWN picks the top-most sticker under the finger as
 * current. A one-finger move translates it; with two fingers, the change in their distance and
 * angle scales and rotates it about their midpoint. current and the last-touch fields carry state
 * between touch events, so each gesture starts from its ACTION_DOWN. getBank returns the live map,
 * not a copy.
 */
package com.melvarex.editor.editimage.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.chat.StickerItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Layer over the main image that holds the picture stickers. One finger drags the sticker under
 * it; two fingers scale and rotate it.
 */
public class StickerView extends View {
    /**
     * Keys come from nextId starting at 1 and are not reused after clear; insertion order is
     * drawing order.
     */
    private final LinkedHashMap<Integer, StickerItem> bank = new LinkedHashMap<>();
    private int nextId = 0;
    /**
     * The sticker last added or touched; it is null after clear or after a touch on empty space.
     */
    private StickerItem current;
    /**
     * Anchors kept between events: the last single-finger position, and the last two-finger span
     * and angle in degrees.
     */
    private float lastX, lastY;
    private float lastDistance, lastAngle;

    public StickerView(Context context) {
        super(context);
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Adds the bitmap centred in the view, a third of the view's width wide. */
    public void addSticker(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        // Before layout the width is 0, so scale is 1 and the bitmap keeps its own size. Example:
        // a 1080-wide view and a 540-wide bitmap give 1080 / 3 / 540 ≈ 0.667, so the sticker is
        // 360 wide.
        float scale = getWidth() > 0 ? getWidth() / 3f / bitmap.getWidth() : 1f;
        matrix.postScale(scale, scale);
        // Translation comes after scaling, so it centres using the scaled size: in the example, x
        // offset = (1080 - 360) / 2 = 360.
        matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2f, (getHeight() - bitmap.getHeight() * scale) / 2f);
        current = new StickerItem(bitmap, matrix);
        // Pre-increment, so the first key is 1.
        bank.put(++nextId, current);
        invalidate();
    }

    public LinkedHashMap<Integer, StickerItem> getBank() {
        return bank;
    }

    public void clear() {
        bank.clear();
        current = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insertion order places later stickers on top; findSticker walks the same order backwards
        // to match.
        for (StickerItem item : bank.values()) {
            canvas.drawBitmap(item.bitmap, item.matrix, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                current = findSticker(event.getX(), event.getY());
                lastX = event.getX();
                lastY = event.getY();
                // Returning false when no sticker is hit declines the gesture, so this view
                // receives no further events from it.
                return current != null;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Anchors are set only when the second finger lands; later fingers do not reset
                // them, and only pointers 0 and 1 are measured.
                if (event.getPointerCount() == 2) {
                    lastDistance = distance(event);
                    lastAngle = angle(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (current == null) {
                    break;
                }
                if (event.getPointerCount() >= 2) {
                    float distance = distance(event);
                    float angle = angle(event);
                    float cx = (event.getX(0) + event.getX(1)) / 2f;
                    float cy = (event.getY(0) + event.getY(1)) / 2f;
                    // The guard avoids dividing by zero when both fingers start on the same spot.
                    // Example: a span growing from 100 to 150 scales the sticker by 1.5 about the
                    // midpoint.
                    if (lastDistance > 0) {
                        current.matrix.postScale(distance / lastDistance, distance / lastDistance, cx, cy);
                    }
                    current.matrix.postRotate(angle - lastAngle, cx, cy);
                    lastDistance = distance;
                    lastAngle = angle;
                } else {
                    // Moves the sticker by the finger's movement since the previous event, not
                    // since ACTION_DOWN.
                    current.matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When a finger lifts, the single-finger anchor jumps to the other pointer (index
                // 1 if index 0 lifted, otherwise 0), so the drag continues without a jump.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            default:
                break;
        }
        // Once ACTION_DOWN has accepted the gesture, every later event in it is consumed.
        return true;
    }

    /** The top-most sticker under the point, or null. */
    private StickerItem findSticker(float x, float y) {
        // Walks a snapshot of the stickers from last to first. Each hit test uses the axis-aligned
        // box of the mapped bitmap, which for a rotated sticker is larger than the sticker itself.
        List<StickerItem> items = new ArrayList<>(bank.values());
        for (int i = items.size() - 1; i >= 0; i--) {
            StickerItem item = items.get(i);
            RectF rect = new RectF(0, 0, item.bitmap.getWidth(), item.bitmap.getHeight());
            item.matrix.mapRect(rect);
            if (rect.contains(x, y)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Reads pointers 0 and 1, so it is only called when at least two pointers are down.
     */
    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
    }

    private static float angle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
