package app.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Sticker categories from three parallel resource arrays: labels, name prefixes and int values. A
 * click sends prefix and value to the host.
 */
public class LabelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int[] iconIds = {ResourceIds3.DrawableIds.categoryIconFirst,
            ResourceIds3.DrawableIds.categoryIconSecond, ResourceIds3.DrawableIds.categoryIconThird,
            ResourceIds3.DrawableIds.categoryIconFourth, ResourceIds3.DrawableIds.categoryIconFifth};
    private LabelClickListener clickListener = new LabelClickListener();
    private StickerFragment host;
    String[] labels;
    String[] tags;
    /**
     * Indexed by the same positions as labels, so tags and values need at least labels.length
     * entries.
     */
    int[] values;


    public LabelAdapter(StickerFragment mergedHost) {
        this.host = mergedHost;
        tags = host.z().getStringArray(ResourceIds3.ArrayIds.stickerTypePrefixes);
        labels = this.host.z().getStringArray(ResourceIds3.ArrayIds.stickerTypeLabels);
        values = this.host.z().getIntArray(ResourceIds3.ArrayIds.stickerTypeValues);
    }

    public int getItemCount() {
        // The count follows labels; shorter tags or values arrays throw while binding.
        return labels.length;
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ResourceIds3.LayoutIds.stickerTypeItem, parent, false);
        return new LabelViewHolder(view);
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        LabelViewHolder viewHolder = (LabelViewHolder) holder;

        String label = labels[i];
        viewHolder.label.setText(label);
        // Keyed tags let prefix and value sit on the same view side by side without overwriting
        // each other.
        viewHolder.label.setTag(ResourceIds3.ViewIds.stickerTypePrefixTag, tags[i]);
        viewHolder.label.setTag(ResourceIds3.ViewIds.stickerTypeValueTag, values[i]);
        viewHolder.label.setOnClickListener(clickListener);
    }

    public int getItemViewType(int position) {
        return 1;
    }

    public class LabelViewHolder extends RecyclerView.ViewHolder {

        public ImageView image;
        public TextView label;

        public LabelViewHolder(View itemView) {
            super(itemView);

            image = (ImageView) itemView.findViewById(ResourceIds3.ViewIds.stickerTypeIcon);
            label = (TextView) itemView.findViewById(ResourceIds3.ViewIds.stickerTypeLabel);
        }
    }

    final class LabelClickListener implements View.OnClickListener {

        private LabelClickListener() {
        }

        public void onClick(View v) {

            String tag = (String) v.getTag(ResourceIds3.ViewIds.stickerTypePrefixTag);
            // Unboxing cannot meet null here, because every bound label gets both tags before its
            // listener is set.
            int color = (Integer) v.getTag(ResourceIds3.ViewIds.stickerTypeValueTag);
            host.addSticker(tag, color);
        }
    }
}
