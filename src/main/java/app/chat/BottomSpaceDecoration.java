/*
 * Pads only the final row of a RecyclerView by giving it a bottom offset of 80 dp, converted to
 * pixels.
 */
package app.chat;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class BottomSpaceDecoration extends RecyclerView.ItemDecoration {

    // Adds extra space below the last item of the list
    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Other rows keep the zero offsets RecyclerView passes in; the adapter must already be
        // attached.
        if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
            outRect.bottom = this.dpToPx(parent.getContext(), 80);
        }
    }

    private int dpToPx(Context context, int dp) {
        // The scale comes from the horizontal dpi over 160, so an xdpi of 320 turns 80 dp into 160
        // px.
        float density = context.getResources().getDisplayMetrics().xdpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        return Math.round((float) dp * density);
    }
}
