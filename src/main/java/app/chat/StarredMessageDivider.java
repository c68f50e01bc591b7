/*
 * Paints a tinted horizontal rule under each visible row of a RecyclerView. The constructor loads
 * the drawable once and tints it with a fixed color resource. onDraw then reuses that single
 * drawable, moving its bounds to each child before drawing it.
 */
package app.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;

public class StarredMessageDivider extends RecyclerView.ItemDecoration {

    private Drawable divider;
    private int dividerResId;
    private Context context;

    public StarredMessageDivider(Context context, int resId) {
        this.context = context;
        dividerResId = resId;
        divider = ContextCompat.getDrawable(context, dividerResId);
        divider.setTint(context.getResources().getColor(R.color.dividerStarredMessage));
    }

    // Draws the divider below every child, inset by 50px on both sides
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int dividerLeft = 50;
        int dividerRight = parent.getWidth() - 50;

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The rule starts right under the child's bottom margin and is as tall as the
            // drawable's intrinsic height. For example, a bottom of 300 with a margin of 8 and a
            // height of 2 gives a top of 308 and a bottom of 310.
            int dividerTop = child.getBottom() + params.bottomMargin;
            int dividerBottom = dividerTop + divider.getIntrinsicHeight();

            divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
            divider.draw(c);
        }
    }
}
