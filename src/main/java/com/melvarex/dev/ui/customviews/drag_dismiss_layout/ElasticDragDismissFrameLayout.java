package com.melvarex.dev.ui.customviews.drag_dismiss_layout;

import app.chat.ElasticScrollHelper;
import app.chat.ScrollListener;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.NestedScrollingParent;

import com.melvarex.dev.R;

/**
 * Wrapper layout that can be dismissed with a vertical drag gesture.
 */
public class ElasticDragDismissFrameLayout extends FrameLayout implements NestedScrollingParent {

    /**
     * All drag state lives in this helper; every nested-scroll and size callback below forwards to
     * it, so it must exist before any of them run.
     */
    private ElasticScrollHelper dragHelper;

    public ElasticDragDismissFrameLayout(Context context) {
        this(context, null);
    }

    public ElasticDragDismissFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ElasticDragDismissFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Every constructor chains into this one, so the helper is always created, whichever
        // constructor the inflater picks.
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // With defStyleAttr and defStyleRes both 0, values come only from the XML attributes and
        // the theme.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ElasticDragDismissFrameLayout, 0, 0);
        dragHelper = new ElasticScrollHelper(this);
        // The helper reads everything it needs here, because the array is recycled on the next
        // line and cannot be used after that.
        dragHelper.applyAttributes(context, a);
        a.recycle();
    }

    /**
     * Invoked when a nested scroll is starting.
     *
     * @param child  Direct child of this ViewParent containing target
     * @param target View that initiated the nested scroll
     * @param axes   Flags consisting of {@link android.view.View#SCROLL_AXIS_HORIZONTAL},
     *               {@link View#SCROLL_AXIS_VERTICAL} or {@link View#SCROLL_AXIS_NONE}.
     * @return true if this ViewParent accepts the nested scroll operation
     */
    @Override
    public boolean onStartNestedScroll(View child, View target, int axes) {
        return dragHelper.onStartNestedScroll(child, target, axes);
    }

    /**
     * React to a nested scroll in progress before the target view consumes a portion of the scroll.
     *
     * @param target   Current nested scrolling descendant view
     * @param dx       Horizontal scroll distance in pixels
     * @param dy       Vertical scroll distance in pixels
     * @param consumed Output: the horizontal and vertical scroll distance consumed by this parent
     */
    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        dragHelper.onNestedPreScroll(target, dx, dy, consumed);
    }

    /**
     * React to a nested scroll in progress.
     *
     * @param target        The descendent view controling the nested scroll
     * @param dxConsumed    Horizontal scroll distance in pixels already consumed by target
     * @param dyConsumed    Vertical scroll distance in pixels already consumed by target
     * @param dxUnconsumed  Horizontal scroll distance in pixels not consumed by target
     * @param dyUnconsumed  Vertical scroll distance in pixels not consumed by target
     */
    @Override
    public void onNestedScroll(View target, final int dxConsumed, final int dyConsumed,
                               final int dxUnconsumed, final int dyUnconsumed) {
        dragHelper.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
    }

    /**
     * React to the completion of a nested scroll.
     *
     * @param child     View that initiated the nested scroll
     */
    @Override
    public void onStopNestedScroll(View child) {
        dragHelper.onStopNestedScroll(child);
    }

    /**
     * Forwards size changes of this container to the drag helper.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Super runs first so the view's own size is updated before the helper reacts to it.
        dragHelper.onSizeChanged(w, h, oldw, oldh);
    }

    public void setDismissListener(ScrollListener dismissListener) {
        // Registers through the helper's addListener; the listener is not stored in this layout.
        dragHelper.addListener(dismissListener);
    }

    /**
     * Left empty; the helper is only told about start, pre-scroll, scroll and stop.
     */
    @Override
    public void onNestedScrollAccepted(View child, View target, int axes) {
    }

    /**
     * No nested scroll axes are reported.
     */
    @Override
    public int getNestedScrollAxes() {
        // Always reports no axes, even while a nested scroll the helper accepted is in progress.
        return 0;
    }

    /**
     * Request a fling from a nested scroll.
     *
     * @param target    Current nested scrolling descendant view
     * @param velocityX Horizontal fling velocity in pixels per second
     * @param velocityY Vertical fling velocity in pixels per second
     * @param consumed  true if the child consumed the fling, false otherwise
     * @return true if this parent consumed or otherwise reacted to the fling
     */
    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        // Flings are never consumed here, so the descendant always keeps its fling.
        return false;
    }

    /**
     * React to a nested fling before the target view consumes it.
     *
     * @param target    Current nested scrolling descendant view
     * @param velocityX Horizontal fling velocity in pixels per second
     * @param velocityY Vertical fling velocity in pixels per second
     * @return true if the parent consumed the fling, false otherwise
     */
    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        // Pre-flings are never taken either, so the target always gets the fling first.
        return false;
    }
}
