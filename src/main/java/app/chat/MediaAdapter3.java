/*
 * Shows a chat's media messages as cards, followed by one trailing row that opens the full media
 * viewer. getItemCount adds one to the message count, and getItemViewType marks the last position
 * with the item layout and all others with the vertical layout. The layout id itself is the view
 * type that createMediaViewHolder inflates. Binding fills each card from the message type with a
 * preview loaded from the message's key bytes and a type icon, and each tap opens
 * MediaViewerActivity on a page chosen by type.
 */
package app.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;
import com.melvarex.dev.ui.media.MediaViewerActivity;

import java.util.List;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class MediaAdapter3 extends BaseRecyclerAdapter<Message, RecyclerView.ViewHolder> {

    private static final String TAG = "X.glc";

    private String recipientId;
    private String title;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMediaViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMediaViewHolder((MediaViewHolder) holder, position);
    }

    /**
     * recipientId and title are passed to the viewer on every tap.
     */
    public MediaAdapter3(Context context, List<Message> files, String id, String title) {
        super(context, files);
        this.recipientId = id;
        this.title = title;
    }

    @Override
    public int getItemCount() {
        // One extra position holds the trailing view-all row; with an empty list only that row
        // shows.
        return getItemsOrEmpty().size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == getItemsOrEmpty().size()) {
            // Example: with three messages, positions 0 to 2 use the vertical layout and position
            // 3 the item layout.
            return R.layout.row_profile_media_item;
        } else {
            return R.layout.row_profile_media_vertical;
        }
    }

    public MediaViewHolder createMediaViewHolder(ViewGroup parent, int layout) {
        //inflate your layout and pass it to view holder
        View v;
        if (layout == R.layout.row_profile_media_vertical) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_profile_media_vertical, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_profile_media_item, parent, false);
        }
        return new MediaViewHolder(v);

    }

    public void bindMediaViewHolder(MediaViewHolder holder, int position) {
        // Holders are marked non-recyclable, so each is bound once. Earlier Glide loads are still
        // cleared and the name reset before filling.
        holder.setIsRecyclable(false);
        if (position != getItemsOrEmpty().size()) {
            Glide.with(holder.itemView.getContext()).clear(holder.previewImage);
            Glide.with(holder.itemView.getContext()).clear(holder.iconImage);
            holder.fileNameText.setText("");
            Message m = (Message) getItem(position);
            // The switch is case-sensitive and only sets images. A type it does not list, such as
            // file, gets no preview or icon, while the click test below ignores case.
            switch (m.getType()) {
                case "image":
                    // Glide decodes the key bytes as image data for the preview.
                    loadPreview(holder, m.getEncryptionKey());
                    break;
                case "video":
                    loadPreview(holder, m.getEncryptionKey());
                    loadIcon(holder, R.drawable.ic_play_circle);
                    break;
                case "audio":
                    loadIcon(holder, R.drawable.ic_mp3_icon);
                    break;
                case "pdf":
                    loadIcon(holder, R.drawable.ic_pdf_icon);
                    break;
                case "doc":
                case "docx":
                    loadIcon(holder, R.drawable.ic_doc_icon);
                    break;
                case "xls":
                case "xla":
                case "xlt":
                case "xlsx":
                    loadIcon(holder, R.drawable.ic_xls_icon);
                    break;
                case "ppt":
                case "pptx":
                    loadIcon(holder, R.drawable.ic_ppt_icon);
                    break;
                case "txt":
                case "rtf":
                    loadIcon(holder, R.drawable.ic_txt_icon);
                    break;

            }
            holder.fileNameText.setText(m.getUrl());

            // Viewer page by type: 0 for image, video and audio, 1 for the document types and
            // file, 2 for anything else.
            holder.cardView.setOnClickListener(view -> {
                if (m.getType().equalsIgnoreCase("image") || m.getType().equalsIgnoreCase("video") || m.getType().equalsIgnoreCase("audio")) {
                    openMediaViewer(holder, 0);
                } else if (m.getType().equalsIgnoreCase("doc") ||
                        m.getType().equalsIgnoreCase("docx") ||
                        m.getType().equalsIgnoreCase("xls") ||
                        m.getType().equalsIgnoreCase("xlsx") ||
                        m.getType().equalsIgnoreCase("xla") ||
                        m.getType().equalsIgnoreCase("xlt") ||
                        m.getType().equalsIgnoreCase("ppt") ||
                        m.getType().equalsIgnoreCase("pptx") ||
                        m.getType().equalsIgnoreCase("txt") ||
                        m.getType().equalsIgnoreCase("rtf") ||
                        m.getType().equalsIgnoreCase("pdf") ||
                        m.getType().equalsIgnoreCase("file")) {
                    openMediaViewer(holder, 1);
                } else {
                    openMediaViewer(holder, 2);
                }
            });
        } else {
            // The view-all row is hidden with fewer than four messages and stays visible from four
            // up.
            if (getItemsOrEmpty().size() < 4)
                holder.viewAllLayout.setVisibility(View.GONE);
            holder.viewAllLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openMediaViewer(holder, 0);
                }
            });
        }
    }

    private void openMediaViewer(MediaViewHolder holder, int position) {
        // The holder's context is cast to Activity, so the list must sit in an Activity context;
        // 6614 is the request code that activity's onActivityResult receives.
        Intent intent = new Intent(holder.itemView.getContext(), MediaViewerActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("BUNDLE_RECIPIENT_ID", recipientId);
        intent.putExtra("viewPagerPosition", position);
        ((Activity) holder.itemView.getContext()).startActivityForResult(intent, 6614);
    }

    /**
     * Both loaders skip Glide's disk and memory caches, so each bind decodes afresh.
     */
    private void loadPreview(MediaViewHolder holder, byte[] key) {
        Glide.with(holder.itemView.getContext()).load(key).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                .into(holder.previewImage);
    }

    private void loadIcon(MediaViewHolder holder, int resId) {
        Glide.with(holder.itemView.getContext()).load(Integer.valueOf(resId)).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                .into(holder.iconImage);
    }

    class MediaViewHolder extends RecyclerView.ViewHolder {
        private final ImageView previewImage;
        private final ImageView iconImage;
        private final TextView fileNameText;
        private final CardView cardView;
        private final ConstraintLayout viewAllLayout;

        public MediaViewHolder(View adapterView) {
            super(adapterView);
            previewImage = adapterView.findViewById(R.id.profile_media_file_preview);
            iconImage = adapterView.findViewById(R.id.profile_media_file_icon);
            fileNameText = adapterView.findViewById(R.id.profile_media_file_name);
            cardView = adapterView.findViewById(R.id.mediaCardView);
            viewAllLayout = adapterView.findViewById(R.id.row_media_view_all);

        }
    }
}
