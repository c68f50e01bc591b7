/*
 * Fills the editor's menu RecyclerView from two string arrays in resources, one of labels and one
 * of drawable names, showing a label and icon per row. A tap on an icon passes the row index back
 * to MainMenuFragment.onMenuItemClick, so the order of the resource arrays decides which menu
 * action each position triggers.
 */
package app.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;

public class IconAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Parallel to iconNames by index; the item count comes from iconNames, so this array needs at
     * least as many entries or binding throws ArrayIndexOutOfBoundsException.
     */
    String[] labels;
    String[] iconNames;
    private MainMenuFragment fragment;
    private Context context;

    public IconAdapter(MainMenuFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
        labels = fragment.getResources().getStringArray(R.array.editor_menu_labels);
        iconNames = this.fragment.getResources().getStringArray(R.array.editor_menu_icons);
    }

    @Override
    public int getItemCount() {
        return iconNames.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.editor_menu_item, parent, false);
        return new IconViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        IconViewHolder iconHolder = (IconViewHolder) holder;
        String label = labels[position];
        iconHolder.label.setText(label);

        // The icon is found by name at run time; getIdentifier returns 0 for an unknown name, and
        // getDrawable(0) then throws Resources.NotFoundException.
        String iconName = "drawable/" + iconNames[position];
        final int iconResId = fragment.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        iconHolder.icon.setImageDrawable(fragment.getResources().getDrawable(iconResId));
        iconHolder.icon.setTag(position);

        iconHolder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bound position is captured at bind time, which matches the row because the
                // arrays never change after construction.
                fragment.onMenuItemClick(position);
            }
        });
    }

    /**
     * Every row uses the same layout, so a single constant view type is returned.
     */
    public int getItemViewType(int position) {
        return 1;
    }

    public class IconViewHolder extends RecyclerView.ViewHolder {

        public ImageView icon;
        public TextView label;

        public IconViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.menu_icon);
            label = itemView.findViewById(R.id.menu_label);
        }

    }
}
