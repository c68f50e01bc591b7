/*
 * Sets the space around each grid cell so the outer edges get the full spacing, and each gap
 * between neighbouring cells also adds up to the full spacing, half from each side. For example,
 * with spacing 16 and 3 spans, column 0 gets left 16 and right 8, column 1 gets 8 and 8, and
 * column 2 gets 8 and 16. A layout manager that is not a grid counts as one span.
 */
package app.chat;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;
    private final int halfSpacing;

    public GridSpacingItemDecoration(int spacing) {
        this.spacing = spacing;
        // Integer division, so an odd spacing such as 15 gives 7 per side.
        this.halfSpacing = spacing / 2;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int spanCount = 1;
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        }

        int itemCount = parent.getAdapter().getItemCount();
        int position = parent.getChildAdapterPosition(view);

        // The column is position % spanCount. With one span every item takes the first branch and
        // gets full spacing on the left and half on the right.
        if (position % spanCount == 0) {
            outRect.left = spacing;
            outRect.right = halfSpacing;
        } else if ((position + 1) % spanCount == 0) {
            outRect.left = halfSpacing;
            outRect.right = spacing;
        } else {
            outRect.left = halfSpacing;
            outRect.right = halfSpacing;
        }

        // The first spanCount positions get full top spacing. Positions from itemCount minus
        // spanCount onward get full bottom spacing; with 7 items and 3 spans, that is positions 4
        // to 6.
        if (parent.getChildAdapterPosition(view) < spanCount) {
            outRect.top = spacing;
            outRect.bottom = halfSpacing;
        } else if (position >= itemCount - spanCount) {
            outRect.top = halfSpacing;
            outRect.bottom = spacing;
        } else {
            outRect.top = halfSpacing;
            outRect.bottom = halfSpacing;
        }

    }

}
