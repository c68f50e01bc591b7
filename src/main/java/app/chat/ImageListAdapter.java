/*
 * Shows the stickers of one category in a RecyclerView. populate fills the adapter with generated
 * drawable names. Binding resolves each name to a drawable at run time and stores the resource
 * path as the image's tag, and one shared click listener hands that path to
 * StickerFragment.loadStickerFromResource.
 */
package app.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

public class ImageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).showImageOnLoading(R.drawable.sticker_placeholder)
            .build();
    /**
     * One listener instance serves every row; it tells rows apart only by the tag set in
     * onBindViewHolder.
     */
    private TagClickListener clickListener = new TagClickListener();
    private StickerFragment host;
    /**
     * Empty until populate is called, so the list shows nothing before that.
     */
    private List<String> names = new ArrayList<>();

    public ImageListAdapter(StickerFragment stickerFragment) {
        this.host = stickerFragment;
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sticker_item, parent, false);
        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ImageViewHolder viewHolder = (ImageViewHolder) holder;

        // The same "drawable/" path is both resolved here and stored as the tag, so the host
        // receives a name it can resolve again.
        String imageName = "drawable/" + names.get(position);
        int resId = host.getResources().getIdentifier(imageName, "drawable", host.getContext().getPackageName());
        viewHolder.image.setImageDrawable(host.getResources().getDrawable(resId));
        viewHolder.image.setTag(imageName);

        viewHolder.image.setOnClickListener(clickListener);
    }

    // Fills the list with prefix_1 .. prefix_count.
    public void populate(String fileNamePrefix, int count) {
        names.clear();

        for (int i = 0; i < count; i++) {
            names.add(fileNamePrefix + "_" + (i + 1));
        }

        notifyDataSetChanged();
    }

    public int getItemViewType(int position) {
        return 1;
    }

    final class TagClickListener implements View.OnClickListener {

        private TagClickListener() {
        }

        public void onClick(View v) {
            // The tag is always the String set in onBindViewHolder, so the cast holds for views
            // bound here.
            String tag = (String) v.getTag();
            host.loadStickerFromResource(tag);
        }
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {

        public ImageView image;

        public ImageViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.sticker_image);
        }
    }
}
