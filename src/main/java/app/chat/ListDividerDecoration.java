/*
 * Draws a divider drawable under each visible RecyclerView child except the last. Each divider
 * runs from a 56-unit left inset to the parent's right edge. Its bottom follows the child's
 * decorated bounds plus its translationY, so dividers move with items that are being animated.
 */
package app.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

public class ListDividerDecoration extends DividerItemDecoration {
    private final Rect bounds = new Rect();
    private Drawable divider;
    private Context context;

    public ListDividerDecoration(Context context, int orientation, Drawable dvdr) {
        super(context, orientation);
        this.context = context;
        this.divider = dvdr;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        canvas.save();
        // dpToPx scales by the screen's horizontal xdpi over 160, not by the display density. With
        // an xdpi of 320, the 56 becomes 112 px.
        final int dpMargin = dpToPx(56);
        final int left;
        final int right;
        // Vertical child for list divider.
        left = dpMargin;
        right = parent.getWidth();
        final int childCount = parent.getChildCount();
        // The loop stops one short of childCount, so no divider is drawn after the last visible
        // child.
        for (int i = 0; i < childCount - 1; i++) {
            final View child = parent.getChildAt(i);
            parent.getDecoratedBoundsWithMargins(child, bounds);
            final int bottom = bounds.bottom + Math.round(ViewCompat.getTranslationY(child));
            // The divider sits inside the bottom of the child's bounds and ends exactly at its
            // bottom edge.
            final int top = bottom - divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
        canvas.restore();
    }

    private int dpToPx(int dp) {
        float dpi = context.getResources().getDisplayMetrics().xdpi;
        return Math.round(dp * (dpi / DisplayMetrics.DENSITY_DEFAULT));
    }
}
