/*
 * A ViewPager whose swiping can be switched off and which moves an attached AppBarLayout
 * vertically as pages scroll.
 */
package com.melvarex.dev.ui.adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;

public class RevealViewPager extends ViewPager {
    /**
     * When false, touch handling, touch interception and child scroll checks all report false, so
     * the user cannot swipe between pages.
     */
    private boolean pagingEnabled = true;
    private AppBarLayout appBar;

    public RevealViewPager(Context context) {
        super(context);
    }

    public RevealViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAppBar(AppBarLayout appBarLayout){
        this.appBar = appBarLayout;

    }

    // Adjust Toolbar position according to current position
    @Override
    protected void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);

        getWidth();

        int appBarBottom = (appBar == null) ? 0 : appBar.getBottom();

        // Without an app bar nothing is translated; the base scroll handling has already run.
        if (appBar == null) {
            return;
        }

        if (position == 1) {
            // Slides the bar in as page 1 moves toward page 2. With a bottom of 160 pixels, offset
            // 0 gives -160, nudged to -180, and offset 0.5 gives -80.
            float translationY = (positionOffset * appBarBottom) - appBarBottom;

            if(translationY == - appBarBottom){
                translationY -= (float)appBarBottom/ 8;
            }
            appBar.setTranslationY(translationY);
        }

        if (position == 0) {
            // Page 0 always hides the bar at minus its bottom less an extra eighth, which is -180
            // for a 160 pixel bar.
            float translationY = (0.0f * appBarBottom) - appBarBottom;

            if(translationY == - appBarBottom){
                translationY -= (float)appBarBottom/ 8;
            }
            appBar.setTranslationY(translationY);
        }

        if (position == 2 || position == 3) {
            // Pages 2 and 3 show the bar at 0 unless its bottom is 0; other positions leave it
            // unchanged.
            float translationY = (1.0f * appBarBottom) - appBarBottom;

            if(translationY == - appBarBottom){
                translationY -= (float)appBarBottom/ 8;
            }
            appBar.setTranslationY(translationY);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return pagingEnabled && super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected boolean canScroll(View view, boolean checkV, int dx, int x, int y) {
        return pagingEnabled && super.canScroll(view, checkV, dx, x, y);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public void removeView(View view) {
        super.removeView(view);
    }

    /**
     * Returns the flag boxed as a Boolean.
     */
    public Boolean getPagingStatus() {
        return pagingEnabled;
    }
}
