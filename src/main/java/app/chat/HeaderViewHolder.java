/*
 * Row holder that finds the header_title view once, when built, and writes the section title into
 * it; bindTitle and setTitle do the same.
 */
package app.chat;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;

/**
 * Shows a section title (row_header).
 */
public class HeaderViewHolder extends RecyclerView.ViewHolder {
    private final TextView titleView;

    public HeaderViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.header_title);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void bindTitle(String title) {
        setTitle(title);
    }
}
