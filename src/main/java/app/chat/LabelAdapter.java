/*
 * Lists sticker categories from three parallel resource arrays: labels are shown as text, and
 * prefixes and integer values are stored as view tags. Tapping a label hands its prefix and value
 * to StickerFragment.addSticker through one shared listener.
 */
package app.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;

public class LabelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int[] iconIds = {R.drawable.sticker_type_1,
            R.drawable.sticker_type_2, R.drawable.sticker_type_3,
            R.drawable.sticker_type_4, R.drawable.sticker_type_5};
    private LabelClickListener clickListener = new LabelClickListener();
    private StickerFragment host;
    /**
     * labels sets the item count, so tags and values must have at least as many entries, index for
     * index.
     */
    String[] labels;
    String[] tags;
    int[] values;


    public LabelAdapter(StickerFragment mergedHost) {
        this.host = mergedHost;
        tags = host.getResources().getStringArray(R.array.sticker_type_prefixes);
        labels = this.host.getResources().getStringArray(R.array.sticker_type_labels);
        values = this.host.getResources().getIntArray(R.array.sticker_type_counts);
    }

    public int getItemCount() {
        return labels.length;
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sticker_type_item, parent, false);
        return new LabelViewHolder(view);
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        LabelViewHolder viewHolder = (LabelViewHolder) holder;

        String label = labels[i];
        viewHolder.label.setText(label);
        // Both values ride on the label view under separate keys so the one shared listener can
        // read them back without knowing the position.
        viewHolder.label.setTag(R.id.sticker_type_prefix_tag, tags[i]);
        viewHolder.label.setTag(R.id.sticker_type_value_tag, values[i]);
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

            image = (ImageView) itemView.findViewById(R.id.sticker_type_icon);
            label = (TextView) itemView.findViewById(R.id.sticker_type_label);
        }
    }

    final class LabelClickListener implements View.OnClickListener {

        private LabelClickListener() {
        }

        public void onClick(View v) {

            String tag = (String) v.getTag(R.id.sticker_type_prefix_tag);
            // The tag was stored as an int and comes back boxed; the cast unboxes it, and the
            // value is passed to addSticker as its second argument.
            int color = (Integer) v.getTag(R.id.sticker_type_value_tag);
            host.addSticker(tag, color);
        }
    }
}
