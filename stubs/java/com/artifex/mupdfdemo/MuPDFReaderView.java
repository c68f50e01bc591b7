/*
 * Stand-in for MuPDF's MuPDFReaderView (com.artifex.mupdfdemo). No registry serves MuPDF. It
 * shows one page view of its adapter at a time, moves a page on a
 * fling (vertical, or horizontal when horizontal scrolling is on) and reports taps and moves.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class MuPDFReaderView extends FrameLayout {

    private final GestureDetector gestures;
    private Adapter adapter;
    private MuPDFReaderViewListener listener;
    private boolean horizontalScrolling = true;
    private int index;
    private View current;

    public MuPDFReaderView(Context context) {
        this(context, null);
    }

    public MuPDFReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Every tap reports Hit.Nothing in this stub, unlike MuPDF, which reports the
                // link, widget or annotation the tap landed on.
                if (listener != null) {
                    listener.onHit(Hit.Nothing);
                    listener.onTapMainDocArea();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (listener != null) {
                    listener.onDocMotion();
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                float v = horizontalScrolling ? vx : vy;
                setDisplayedViewIndex(index + (v < 0 ? 1 : -1));
                return true;
            }
        });
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        index = 0;
        resetupChildren();
    }

    public void setListener(MuPDFReaderViewListener listener) {
        this.listener = listener;
    }

    public void setHorizontalScrolling(boolean horizontalScrolling) {
        this.horizontalScrolling = horizontalScrolling;
    }

    /**
     * This does nothing in this stub, unlike MuPDF, whose page views then highlight the page's
     * links.
     */
    public void setLinksEnabled(boolean enabled) {
        // rendered page images carry no link areas to show
    }

    public int getDisplayedViewIndex() {
        return index;
    }

    public View getDisplayedView() {
        return current;
    }

    public void setDisplayedViewIndex(int i) {
        if (adapter != null && i >= 0 && i < adapter.getCount() && i != index) {
            index = i;
            resetupChildren();
        }
    }

    /** Rebuilds the displayed page view (after a page move or a search result change). */
    public void resetupChildren() {
        removeAllViews();
        current = null;
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        current = adapter.getView(index, null, this);
        addView(current, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (listener != null) {
            listener.onMoveToChild(index);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }
}
