/*
 * Shows at most four files in one row, each with a preview or type icon, its size and its name,
 * and handles no taps. Binding uses the same type switch as the grid adapter, but its Glide loads
 * skip both the memory and the disk cache.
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

import java.util.List;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class HorizontalFileAdapter extends BaseRecyclerAdapter<Message, RecyclerView.ViewHolder> {

    private static final String logTag = "X.gks";

    /**
     * Limits the row count: with 10 files getItemCount returns 4, so only the first four list
     * entries are bound.
     */
    private static final int MAXIMUM_IMAGE_SIZE = 4;

    class HorizontalFileViewHolder extends RecyclerView.ViewHolder {

        private final ImageView previewImage;
        private final ImageView iconImage;
        private final TextView sizeText;
        private final TextView nameText;

        public HorizontalFileViewHolder(View view) {
            super(view);
            this.previewImage = (ImageView) view.findViewById(R.id.manage_storage_file_preview);
            this.iconImage = (ImageView) view.findViewById(R.id.manage_storage_file_icon);
            this.sizeText = (TextView) view.findViewById(R.id.manage_storage_file_size);
            this.nameText = (TextView) view.findViewById(R.id.manage_storage_file_name);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFileViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFile((HorizontalFileViewHolder) holder, position);
    }

    public HorizontalFileAdapter(Context context, List messages) {
        super(context, messages);
    }

    @Override
    public int getItemCount() {
        return Math.min(getItemsOrEmpty().size(), MAXIMUM_IMAGE_SIZE);
    }

    public HorizontalFileViewHolder createFileViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.row_manage_storage_horizontal_item, parent, false);
        return new HorizontalFileViewHolder(view);
    }

    @Override
    public long getItemId(int position) {
        // The message's hashCode is the row id.
        return ((Message) getItem(position)).hashCode();
    }

    public void bindFile(HorizontalFileViewHolder holder, int position) {

        // Pending loads and texts are reset first, so a recycled row does not keep the previous
        // file's image or text.
        Glide.with(holder.itemView.getContext()).clear(holder.previewImage);
        Glide.with(holder.itemView.getContext()).clear(holder.iconImage);
        holder.nameText.setText("");
        holder.sizeText.setText("");

        final Message file = (Message) getItem(position);
        String messageType;
        // A type that isNotEmpty rejects gets the unknown icon; any other unlisted type loads no
        // image.
        if (StringUtils.isNotEmpty(file.getType())) {
            messageType = file.getType();
        } else {
            messageType = "unknown";
        }

        switch (messageType) {
            case "pdf":
                loadIcon(holder, R.drawable.ic_pdf_icon);
                break;
            case "image":
                loadPreview(holder, file.getEncryptionKey());
                break;
            case "video":
                loadPreview(holder, file.getEncryptionKey());
                loadIcon(holder, R.drawable.ic_play_circle_twotone);
                break;
            case "audio":
                loadIcon(holder, R.drawable.ic_mp3_icon);
                break;
            case "doc":
            case "docx":
                loadIcon(holder, R.drawable.ic_doc_icon);
                break;
            case "ppt":
            case "pptx":
                loadIcon(holder, R.drawable.ic_ppt_icon);
                break;
            case "xls":
            case "xlsx":
            case "xla":
            case "xlt":
                loadIcon(holder, R.drawable.ic_xls_icon);
                break;
            case "rtf":
            case "txt":
                loadIcon(holder, R.drawable.ic_txt_icon);
                break;
            case "unknown":
                loadIcon(holder, R.drawable.ic_unknown_icon);
                break;
        }

        // The size shown is the message's duration value, formatted, and the name shown is its
        // URL.
        final String sizeText = StringUtils.formatFileSize(file.getDuration().longValue());
        holder.sizeText.setText(sizeText);
        holder.nameText.setText(file.getUrl());

    }

    /**
     * With both caches turned off, each bind decodes the bytes again instead of reusing a cached
     * image.
     */
    private void loadPreview(HorizontalFileViewHolder holder, byte[] encryptionKey) {
        Glide.with(holder.itemView.
                getContext())
                .load(encryptionKey)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(holder.previewImage);
    }

    /**
     * The icon load skips the caches in the same way as the preview load.
     */
    private void loadIcon(HorizontalFileViewHolder holder, int resourceId) {
        Glide.with(holder.itemView.
                getContext())
                .load(Integer.valueOf(resourceId))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(holder.iconImage);
    }

}
