/*
 * Shows one folder's media as thumbnails and runs a multi-select mode over the grid. While no
 * action mode is active, a tap is reported to the listener as a plain click. A long press, or a
 * mode handed in through setActionMode, switches taps to toggling selection. Selected items are
 * kept in a map keyed by adapter position and capped at maxSelection. Each MediaItem also carries
 * a selected flag, which bindMedia reads to show the check icon, and onActionModeClosed clears
 * both.
 */
package app.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.dev.R;
import com.melvarex.dev.picker.ui.activity.FolderPreviewActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaAdapter extends BaseRecyclerAdapter implements MenuActionModeCallback.ActionModeClosedListener {

    private int maxSelection;
    private SendActionCallback actionModeCallback;
    private ActionMode actionMode;
    /**
     * The key is the adapter position at selection time, which onActionModeClosed uses to rebind
     * those rows.
     */
    private HashMap<Integer, MediaItem> selectedItems ;
    private final MediaActionListener listener;

    class MediaViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbnailView;
        private final ImageView selectedIcon;

        public MediaViewHolder(View view) {
            super(view);

            thumbnailView = view.findViewById(R.id.media_thumbnail);
            selectedIcon = view.findViewById(R.id.media_selected);
        }
    }

    public MediaAdapter(Context context, List<MediaItem> items, MediaActionListener listener, SendActionCallback actionModeCallback, int maxCount) {
        super(context, items);
        this.listener = listener;
        this.actionModeCallback = actionModeCallback;
        actionMode =  null;
        // Registers this adapter with the callback as its ActionModeClosedListener.
        this.actionModeCallback.setActionModeListener(this);
        this.maxSelection = maxCount;
        this.selectedItems = new HashMap<>();
    }

    public void setActionMode(ActionMode mode){
        this.actionMode = mode;
    }

    public List<MediaItem> getSelectedMedia() {
        // HashMap order is unspecified, so the list does not follow the order in which items were
        // picked; each call returns a new list.
        return new ArrayList<>(selectedItems.values());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMediaViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMedia((MediaViewHolder) holder, position);
    }

    public MediaViewHolder createMediaViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.row_preview_media, parent, false);
        return new MediaViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.getItems().size();
    }

    public void bindMedia(MediaViewHolder viewHolder, int position) {

        final MediaItem mediaItem = (MediaItem) this.getItem(position);
        Glide.with(viewHolder.itemView.getContext())
                .load(mediaItem.getUri())
                .apply(new RequestOptions())
                .into(viewHolder.thumbnailView);

        // The selected state lives on the MediaItem, so a recycled holder shows the right icon
        // after scrolling.
        if (mediaItem.isSelected())
            viewHolder.selectedIcon.setVisibility(View.VISIBLE);
        else
            viewHolder.selectedIcon.setVisibility(View.INVISIBLE);

        viewHolder.itemView.setOnClickListener(view -> {
            // actionMode decides what a tap does: with none active it is a plain click, otherwise
            // it toggles the item's selection.
            if (((MediaAdapter) this).actionMode == null) {
                listener.onMediaClick(mediaItem);
            } else if (mediaItem.isSelected()) {
                deselectItem(mediaItem, viewHolder);
            } else {
                selectItem(mediaItem, viewHolder);
            }
        });
        viewHolder.itemView.setOnLongClickListener(view -> {
            // Returning false leaves the long press unconsumed when there is no listener.
            if (listener == null) {
                return false;
            }
            // The host activity must be a FolderPreviewActivity for this cast. Once a mode is
            // running, further long presses change nothing but are still consumed.
            if (MediaAdapter.this.actionMode == null) {
                actionMode = ((FolderPreviewActivity)
                getContext()).startSupportActionMode(actionModeCallback);
                selectItem(mediaItem, viewHolder);
            }
            return true;
        });



    }

    private void deselectItem(MediaItem item, MediaViewHolder viewHolder) {
        item.setSelected(false);
        viewHolder.selectedIcon.setVisibility(View.GONE);
        // Removes by the holder's current adapter position, the same key selectItem stored it
        // under.
        selectedItems.remove(viewHolder.getAdapterPosition());
        if (actionMode != null) {
            String message = selectedItems.size() + " medya seçildi";
            actionMode.setTitle(message);

            // Listeden silinecek bir şey kalmadıysa action mode'u kapat
            if (selectedItems.size() == 0) {
                actionMode.finish();
                // Cleared so that later taps go back to plain clicks.
                actionMode = null;
            }
        }
    }

    private void selectItem(MediaItem item, MediaViewHolder viewHolder) {

        // Taps beyond the cap are ignored: with maxSelection 3 and three items chosen, 3 < 3 fails
        // and nothing changes.
        if (selectedItems.size() < maxSelection){
            item.setSelected(true);
            viewHolder.selectedIcon.setVisibility(View.VISIBLE);
            int position = viewHolder.getAdapterPosition();
            selectedItems.put(position, item);
            if (actionMode != null) {
                String message = selectedItems.size() + "/" + maxSelection + " medya seçildi";
                actionMode.setTitle(message);
                // The send action appears with the first selection, since the menu-started mode
                // begins with it hidden.
                actionModeCallback.showItem(R.id.action_send);
            }
        }
    }

    @Override
    public void onActionModeClosed() {
        // Does nothing when no mode is active, so a call after the mode has already ended changes
        // nothing.
        if (actionMode != null) {
            actionMode.finish();

            for  (Map.Entry<Integer, MediaItem> mapElement : selectedItems.entrySet()) {
                int key = mapElement.getKey();
                MediaItem mediaItem = mapElement.getValue();
                mediaItem.setSelected(false);
                // notifyItemChanged makes each selected row rebind, and bindMedia then hides its
                // icon because the flag is now false.
                notifyItemChanged(key);
            }
            actionMode = null;
            // Cleared only after the loop, which still needs the entries to find the rows to
            // refresh.
            selectedItems.clear();
        }
    }
}
