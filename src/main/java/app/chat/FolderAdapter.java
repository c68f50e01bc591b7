/*
 * Shows media folders in a RecyclerView. Each row is inflated from the folder row layout, then
 * filled with the folder name, a thumbnail of the folder's first item and its item count. The
 * items list goes to the base adapter, and getItem and getItems read it from there. A click on a
 * row passes that row's folder to the listener supplied at construction.
 */
package app.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.dev.R;

import java.util.List;

public class FolderAdapter extends BaseRecyclerAdapter{

    /**
     * Held for the adapter's lifetime and called from each row's click handler.
     */
    private final FolderClickListener listener;
    class FolderViewHolder extends RecyclerView.ViewHolder {

        private final ImageView thumbnailView;
        private final TextView titleView;
        private final TextView  countView;

        public FolderViewHolder(View view) {
            super(view);

            thumbnailView = view.findViewById(R.id.media_thumbnail);
            titleView = view.findViewById(R.id.media_title);
            countView = view.findViewById(R.id.media_count);

        }
    }

    public FolderAdapter(Context context, List<MediaFolder> items, FolderClickListener listener) {
        super(context, items);
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFolderViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates FolderViewHolder instances.
        bindFolder((FolderViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return this.getItems().size();
    }

    public FolderViewHolder createFolderViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.row_preview_folder, parent, false);
        return new FolderViewHolder(view);
    }

    public void bindFolder(FolderViewHolder viewHolder, int position) {

        final MediaFolder folder = (MediaFolder) this.getItem(position);
        viewHolder.titleView.setText(folder.getFolderName());
        // Folders built by FolderLoader always hold at least one item, since a list is only
        // created when its first item arrives. Because the query sorts newest first, this is the
        // folder's newest item.
        final MediaItem mediaItem = (MediaItem) folder.getItems().get(0);
        Glide.with(viewHolder.itemView.getContext())
                .load(mediaItem.getUri())
                .apply(new RequestOptions())
                .into(viewHolder.thumbnailView);

        String itemCount = String.valueOf(folder.getItems().size());
        viewHolder.countView.setText(itemCount);
        // The lambda captures this row's folder, so a recycled holder gets a fresh listener on
        // each bind and never reports a stale folder.
        viewHolder.itemView.setOnClickListener(view -> FolderAdapter.this.listener.onFolderClick(folder));
    }

}
