/*
 * Gives every item full top and bottom spacing and splits the horizontal gaps. The first item gets
 * the full spacing on its left, the last item gets it on its right, and neighbours share half
 * each. With spacing 10 and three items, the left and right offsets are 10 and 5, 5 and 5, then 5
 * and 10.
 */
package app.chat;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class HorizontalSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spacing;
    private int halfSpacing;

    public HorizontalSpacingItemDecoration(int spacing) {
        this.spacing = spacing;
        this.halfSpacing = spacing / 2;
    }

    @Override
    public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {

        int itemCount = recyclerView.getAdapter().getItemCount();
        int position = recyclerView.getChildAdapterPosition(view);

        rect.top = this.spacing;
        rect.bottom = this.spacing;

        // Position 0 takes the first branch even when it is also the last item, so a single item
        // gets half spacing on its right.
        if (recyclerView.getChildAdapterPosition(view) < 1) {
            rect.left = this.spacing;
            rect.right = this.halfSpacing;
        } else if (position >= itemCount - 1) {
            rect.left = this.halfSpacing;
            rect.right = this.spacing;
        } else {
            rect.left = this.halfSpacing;
            rect.right = this.halfSpacing;
        }

    }

}
