/*
 * Turns vertical overscroll from a nested-scrolling child into an elastic pull on a target
 * ViewGroup, which can be dismissed. The owning layout forwards its attributes, size changes and
 * nested-scroll callbacks here. Unconsumed scroll is summed in totalScroll, and the first
 * direction is latched in collapsing or expanding. The target is then translated, and can also be
 * scaled, by a log-damped amount. On release the helper either tells listeners to dismiss or
 * animates back to rest. applyAttributes should run before onSizeChanged, since a height ratio
 * only turns into a distance on a size change.
 */
package app.chat;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ScrollView;

import androidx.core.widget.NestedScrollView;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import java.util.ArrayList;
import java.util.List;

public class ElasticScrollHelper {

    /**
     * This is the pull distance, in pixels, at which a release dismisses, and it is also the scale
     * for the damping curve. It stays at Float.MAX_VALUE unless attribute 0 sets it or a positive
     * heightRatio sets it on a size change.
     */
    private float maxDistance = Float.MAX_VALUE;
    /**
     * A negative value means the ratio is unused. Only a positive ratio is read, in onSizeChanged.
     */
    private float heightRatio = -1;
    private ViewGroup target;
    /**
     * Signed sum of the dy values passed to translateBy. A negative sum is a collapsing pull and a
     * positive sum is an expanding pull.
     */
    private float totalScroll;
    private float minScale = 1;
    private boolean scaleEnabled = false;
    private boolean collapsing = false;
    private boolean expanding = false;
    private float elasticFactor = .8f;
    private boolean scaleXEnabled = true;
    private List<ScrollListener> listeners;

    public ElasticScrollHelper(ViewGroup target) {
        this.target = target;
    }

    // The indexes refer to the styleable the owning layout obtained the attributes from.
    public void applyAttributes(Context context, TypedArray a) {

        checkNestedScrolling(target, a);
        // A fixed distance in attribute 0 wins over the height ratio in attribute 2, so the ratio
        // is read only when attribute 0 is absent.
        if (a.hasValue(0)) {
            maxDistance = a.getDimensionPixelSize(0, 0);
        } else if (a.hasValue(2)) {
            heightRatio = a.getFloat(2, heightRatio);
        }
        if (a.hasValue(3)) {
            minScale = a.getFloat(3, minScale);
            // A minScale of exactly 1 leaves scaling turned off.
            scaleEnabled = minScale != 1f;
        }
        if (a.hasValue(4)) {
            elasticFactor = a.getFloat(4, elasticFactor);
        }
        if (a.hasValue(5)) {
            scaleXEnabled = a.getBoolean(5, true);
        }
    }
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (heightRatio > 0) {
            maxDistance = h * heightRatio;
        }
    }

    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        return (nestedScrollAxes & View.SCROLL_AXIS_VERTICAL) != 0;
    }

    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
         // While a pull is in progress, scroll back toward rest is taken here before the child
         // sees it. That makes the target retract before the content scrolls, and consumed[1]
         // reports the whole dy as used.
         if ((collapsing && dy > 0) || (expanding && dy < 0)) {
            translateBy(dy);
            consumed[1] = dy;
        }
    }

    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            // Only the scroll the child could not use moves the target. A leftover of zero returns
            // early in translateBy.
            translateBy(dyUnconsumed);
    }

    public void onStopNestedScroll(View child) {
        // Release at or beyond maxDistance notifies dismissal. This branch leaves the target,
        // totalScroll and the direction flags as they are.
        if (Math.abs(totalScroll) >= maxDistance) {
            notifyDismiss();
        } else {
            ViewPropertyAnimator animator = target.animate().translationY(0).scaleY(1)
                    .setDuration(200).setInterpolator(new FastOutSlowInInterpolator()).setListener(null);
            if(scaleXEnabled)
                animator.scaleX(1);
            animator.start();
            totalScroll = 0;
            expanding = false;
            collapsing = false;
            notifyScroll(0, 0, 0,0 );
        }
    }

    private void translateBy(int dy) {
        if (dy == 0) {
            return;
        }
        totalScroll += dy;
        // The direction is fixed by the first nonzero dy of a pull. The pivot is set to the bottom
        // edge when collapsing and to the top when expanding, so scaling keeps that edge in place.
        if (dy < 0 && !expanding && !collapsing) {
            collapsing = true;
            if (scaleEnabled) target.setPivotY(target.getHeight());
        } else if (dy > 0 && !collapsing && !expanding) {
            expanding = true;
            if (scaleEnabled) target.setPivotY(0);
        }
        // Example: with maxDistance 1000 and elasticFactor 0.8, a totalScroll of -1000 gives lr =
        // log10(2) ≈ 0.301. The translation is then about 241 px, so the target trails the finger
        // more and more.
        float lr = (float) Math.log10(Math.abs(totalScroll) / maxDistance + 1);
        float translation = lr * maxDistance * elasticFactor ;
        // Collapsing (negative totalScroll) gives a positive translation, which moves the target
        // down. Expanding flips the sign and moves it up.
        if (expanding) translation *= -1f;
        target.setTranslationY(translation);
        if (scaleEnabled) {
            // With minScale 0.9 and lr 0.301, the scale is 1 - 0.1 × 0.301 ≈ 0.97.
            float scale = 1 - ((1 - minScale) * lr);
            if(scaleXEnabled)
            target.setScaleX(scale);
            target.setScaleY(scale);
        }
        // Once the sum crosses back over zero, the pull resets fully. Listeners then get zeros for
        // lr and translation.
        if ((collapsing && totalScroll >= 0) || (expanding && totalScroll <= 0)) {
            totalScroll = 0;
            collapsing = expanding = false;
            target.setTranslationY(0);
            if(scaleXEnabled)
                target.setScaleX(1);
            target.setScaleY(1);
            lr = 0;
            translation = 0;
        }
        // Listeners receive the damped factor, the applied translation, the pull fraction capped
        // at 1, and the raw signed sum.
        notifyScroll(lr, translation, Math.min(1f, Math.abs(totalScroll) / maxDistance), totalScroll);
    }

    /**
     * The parent checks are skipped only when attribute 6 is present and false. Otherwise a
     * NestedScrollView or ScrollView parent must have nested scrolling enabled, or an
     * IllegalStateException is thrown.
     */
    protected void checkNestedScrolling(ViewGroup target, TypedArray a) {
        boolean nestedScrollView = false;
        if (a.hasValue(6)) {
            nestedScrollView = !a.getBoolean(6, nestedScrollView);
        }
        if (nestedScrollView) {
            return;
        }
        if (target.getParent() instanceof NestedScrollView) {
            NestedScrollView parent = (NestedScrollView) target.getParent();
            if (!parent.isNestedScrollingEnabled()) {
                throw new IllegalStateException("You need to set nestedScrollingEnabled " +
                        "on the NestedScrollView");
            }
        } else if (target.getParent() instanceof ScrollView) {
            ScrollView parent = (ScrollView) target.getParent();
            // ScrollView exposes isNestedScrollingEnabled only from API 21, so older devices skip
            // this check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                    !parent.isNestedScrollingEnabled()) {
                throw new IllegalStateException("You need to set nestedScrollingEnabled " +
                        "on the ScrollView");
            }
        }
    }

    private void notifyScroll(float scaleProgress, float elasticPhase, float pullProgress, float pullDistance) {
        // listeners stays null until the first addListener, so notifications before that do
        // nothing.
        if (listeners != null && listeners.size() > 0) {
            for (ScrollListener listener : listeners) {
                listener.onScroll(scaleProgress, elasticPhase, pullProgress, pullDistance);
            }
        }
    }

    private void notifyDismiss() {
        if (listeners != null && listeners.size() > 0) {
            for (ScrollListener listener : listeners) {
                listener.onDismiss();
            }
        }
    }

    public void addListener(ScrollListener listener) {
        if (listeners == null) listeners = new ArrayList<>();
        this.listeners.add(listener);
    }
}
