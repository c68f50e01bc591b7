/*
 * Adds spacing around the items of a horizontal list: outer edges get the full space, and
 * neighbours each give half of it.
 */
package app.chat;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spacing;
    private int halfSpacing;

    public SpacingItemDecoration(int space) {
        this.spacing = space;
        this.halfSpacing = space / 2;
    }

    /**
     * Example with space 10: the first item gets left 10 and right 5, middle items 5 and 5, the
     * last 5 and 10, so each gap is 10. An odd space of 7 gives gaps of 6. Position -1
     * (NO_POSITION) takes the first-item branch.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int totalCount = parent.getAdapter().getItemCount();
        int itemPosition = parent.getChildAdapterPosition(view);

        outRect.top = spacing;
        outRect.bottom = spacing;

        if (parent.getChildAdapterPosition(view) < 1) {
            outRect.left = spacing;
            outRect.right = halfSpacing;
        } else if (itemPosition >= totalCount - 1) {
            outRect.left = halfSpacing;
            outRect.right = spacing;
        } else {
            outRect.left = halfSpacing;
            outRect.right = halfSpacing;
        }
    }
}
