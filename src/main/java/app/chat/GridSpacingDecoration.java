/*
 * Adds gaps between grid items by giving each item an inset only on the sides it shares with a
 * neighbour.
 */
package app.chat;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int halfSpacing;
    private final int spacing;
    public GridSpacingDecoration(int spacing) {
        this.spacing = spacing;
        // Integer division drops an odd pixel: a spacing of 9 gives insets of 4, so neighbours end
        // up 8 apart.
        this.halfSpacing = spacing / 2;
    }

    // Inner edges get half the spacing on each side, so neighbouring items add up to the full spacing
    @Override
    public void getItemOffsets(Rect out, View view, RecyclerView parent, RecyclerView.State state) {
        // Any layout manager other than a GridLayoutManager is treated as a single column.
        int spanCount = (parent.getLayoutManager() instanceof GridLayoutManager) ? ((GridLayoutManager) parent.getLayoutManager()).getSpanCount() : 1;
        int itemCount = parent.getAdapter().getItemCount();
        int position = parent.getChildAdapterPosition(view);
        // With 4 columns, position 5 sits in column 1 (5 % 4), so it gets half spacing on both
        // sides, while position 4 in column 0 gets only a right inset.
        if (position % spanCount == 0) {
            out.right = this.halfSpacing;
        } else if ((position + 1) % spanCount == 0) {
            out.left = this.halfSpacing;
        } else {
            out.left = this.halfSpacing;
            out.right = this.halfSpacing;
        }
        // First-row items get only a bottom inset; the last spanCount positions get only a top
        // inset.
        if (parent.getChildAdapterPosition(view) < spanCount) {
            out.bottom = this.halfSpacing;
        } else if (position >= itemCount - spanCount) {
            out.top = this.halfSpacing;
        } else {
            out.top = this.halfSpacing;
            out.bottom = this.halfSpacing;
        }
    }
}
