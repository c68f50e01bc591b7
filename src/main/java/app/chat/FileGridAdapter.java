/*
 * Shows a grid of stored files, each with a preview or type icon, its size, name and a starred
 * mark, and handles multi-selection inside a support action mode. Each Message's delivered flag
 * works as its selected flag. selectItem, deselectItem, selectAll and onActionModeClosed keep that
 * flag, the selectedItems list, the action mode title and the select-all checkbox in step. A tap
 * opens the file when no action mode is running and toggles its selection when one is. A long
 * press starts the action mode. The removal and sort methods change the base adapter's list in
 * place and notify the RecyclerView.
 */
package app.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;
import com.melvarex.dev.ui.settings.ManageStorageFileListActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import androidx.appcompat.view.ActionMode;
import com.bumptech.glide.Glide;

/**
 * Implements the closed listener so the delete callback can tell the adapter when the action mode
 * ends, and the adapter then clears all selection.
 */
public class FileGridAdapter extends BaseRecyclerAdapter<Message, RecyclerView.ViewHolder> implements MenuActionModeCallback.ActionModeClosedListener {

    private static final String logTag = "X.gkr";

    /**
     * The preview and icon are separate image views, so a video can show both a frame and a play
     * icon.
     */
    class FileViewHolder extends RecyclerView.ViewHolder {

        private final ImageView previewImage;
        private final ImageView iconImage;
        private final TextView sizeText;
        private final TextView nameText;
        private final ImageView selectedIcon;
        private final ImageView starredIcon;

        public FileViewHolder(View view) {
            super(view);
            this.previewImage = (ImageView) view.findViewById(R.id.manage_storage_file_preview);
            this.iconImage = (ImageView) view.findViewById(R.id.manage_storage_file_icon);
            this.sizeText = (TextView) view.findViewById(R.id.manage_storage_file_size);
            this.nameText = (TextView) view.findViewById(R.id.manage_storage_file_name);
            this.selectedIcon = (ImageView) view.findViewById(R.id.manage_storage_file_selected);
            this.starredIcon = (ImageView) view.findViewById(R.id.manage_storage_file_starred);
        }

    }

    /**
     * Files currently selected, in the order they were picked. Its size becomes the action mode
     * title and is compared with the item count to set the select-all checkbox.
     */
    private ArrayList<Message> selectedItems;

    private DeleteOnlyActionCallback actionModeCallback;
    private CheckBox selectAllCheckBox;
    /**
     * Null whenever selection mode is not running. The click handler checks it to choose between
     * opening a file and toggling its selection.
     */
    private ActionMode actionMode;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFileViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFile((FileViewHolder) holder, position);
    }

    public FileGridAdapter(Context context, List<Message> messages, DeleteOnlyActionCallback actionCallback,
                           CheckBox selectAllCheckBox) {
        super(context, messages);
        this.actionModeCallback = actionCallback;
        this.selectAllCheckBox = selectAllCheckBox;
        this.actionMode = null;
        // Registers this adapter as the listener for the action mode closing, so the callback
        // passed in must not be null.
        this.actionModeCallback.setActionModeListener(this);
        this.selectedItems = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return getItemsOrEmpty().size();
    }

    public FileViewHolder createFileViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.row_manage_storage_grid_item, parent, false);
        return new FileViewHolder(view);
    }

    @Override
    public long getItemId(int position) {
        // The message's hashCode is the row id; a null item gets 0.
        if (getItem(position) != null) {
            return ((Message) getItem(position)).hashCode();
        }
        return 0L; 
    }

    public void bindFile(FileViewHolder holder, int position) {

        // Pending Glide loads are cleared and the texts and check mark reset first. Some types
        // below load only an icon and others only a preview, so without this a recycled row could
        // keep the previous file's image.
        Glide.with(holder.itemView.getContext()).clear(holder.previewImage);
        Glide.with(holder.itemView.getContext()).clear(holder.iconImage);
        holder.nameText.setText("");
        holder.sizeText.setText("");
        holder.selectedIcon.setVisibility(View.GONE);

        final Message file = (Message) getItem(position);
        String messageType;
        // A type that isNotEmpty rejects is treated as "unknown" and gets the unknown icon. Any
        // other type not listed loads neither image, so both views stay cleared.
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
                // The message's byte array is loaded into previewImage as the image source.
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

        updateStarred(holder, file);

        // The delivered flag is the selection state, so a row bound again after scrolling gets its
        // check mark back.
        if (file.isDelivered()) {
            holder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.selectedIcon.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no selection mode, the file opens in a viewer chosen by its type.
                // String.valueOf turns a null type into "null", which reaches the default branch
                // and does nothing.
                if (actionMode == null) {
                    switch (String.valueOf(file.getType())) {
                        case "pdf":
                            DocumentOpener.openPdfDetails(holder.itemView.getContext(), file);
                            break;
                        case "image":
                        case "video":
                            // Gallery, direct or group
                            if (file.getChannelType().equals("direct")) {
                                DocumentOpener.openImageDetails(holder.itemView.getContext(),
                                        file,
                                        file.getConversationId(),
                                        SelectionMode.SINGLE);
                            } else {
                                DocumentOpener.openImageDetails(holder.itemView.getContext(),
                                        file,
                                        file.getLocation(),
                                        SelectionMode.SINGLE);
                            }
                            break;
                        case "doc":
                        case "docx":
                            DocumentOpener.openWordDocument(holder.itemView.getContext(), file);
                            break;
                        case "xls":
                        case "xlsx":
                        case "xla":
                        case "xlt":
                            DocumentOpener.openExcelDocument(holder.itemView.getContext(), file);
                            break;
                        case "audio":
                            // Do nothing
                            break;
                        case "rtf":
                        case "txt":
                            DocumentOpener.openTextDocument(holder.itemView.getContext(), file);
                            break;
                        case "ppt":
                        case "pptx":
                            DocumentOpener.openPowerPointDocument(holder.itemView.getContext(), file);
                            break;
                        default:
                            // Do nothing
                    }
                } else {
                    // In selection mode a tap toggles the file according to its current delivered
                    // flag.
                    if (file.isDelivered()) {
                        deselectItem(file, holder);
                    } else {
                        selectItem(file, holder);
                    }

                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press starts the action mode and selects the pressed file only when no
                // mode is running. Returning true consumes the press. Without a callback, false
                // lets the press fall through. The cast requires the host to be
                // ManageStorageFileListActivity.
                if (actionModeCallback != null) {
                    if (actionMode == null) {
                        actionMode = ((ManageStorageFileListActivity) getContext()).startSupportActionMode(actionModeCallback);
                        selectItem(file, holder);
                    }
                    return true;
                }
                return false;
            }
        });

    }

    @Override
    public void onActionModeClosed() {
        // The select-all box is cleared in both its selected and checked states, because
        // toggleSelectAll reads the selected state.
        if (selectAllCheckBox != null) {
            selectAllCheckBox.setSelected(false);
            selectAllCheckBox.setChecked(false);
        }
        // If no mode reference exists, one is started so that finish can be called on a non-null
        // reference.
        if (actionMode == null) {
            actionMode = ((ManageStorageFileListActivity) getContext()).startSupportActionMode(actionModeCallback);
        }
        actionMode.finish();
        // Each selected file has its flag cleared and its row, found by id, redrawn before the
        // list is emptied. Clearing the list first would leave those flags set.
        for (final Message file : selectedItems) {
            file.setDelivered(false);
            notifyItemChanged(findPosition(file.getId()));
        }
        actionMode = null;
        selectedItems.clear();
    }

    /**
     * Rebuilds selectedItems from scratch, so counts cannot double, and starts the action mode if
     * needed. It then flags every item, updating the title as it goes, so the title ends at the
     * full count. Finally it redraws all rows.
     */
    public void selectAll() {
        selectedItems.clear();
        if (actionMode == null) {
            actionMode = ((ManageStorageFileListActivity) getContext()).startSupportActionMode(actionModeCallback);
        }
        for (final Message file : getItems()) {
            file.setDelivered(true);
            if (!selectedItems.contains(file)) {
                selectedItems.add(file);
            }
            actionMode.setTitle(String.valueOf(selectedItems.size()));
        }
        notifyDataSetChanged();
    }

    /**
     * The checkbox's selected state decides the outcome. If the box is selected and every file is
     * already selected, selection ends. If it is selected and not every file is, the box is
     * checked and all files are selected. If the box is not selected, selection ends only when
     * every file was selected. For example, with 3 of 5 files selected and the box not selected,
     * nothing happens.
     */
    public void toggleSelectAll() {
        if (selectAllCheckBox.isSelected()) {
            if (selectedItems.size() == getItems().size()) {
                onActionModeClosed();
            } else {
                selectAllCheckBox.setSelected(true);
                selectAllCheckBox.setChecked(true);
                selectAll();
            }
        } else {
            if (selectedItems.size() == getItems().size()) {
                onActionModeClosed();
            }
        }
    }

    /**
     * Flags the file, shows its check mark and updates the title count. Once the selected count
     * equals the item count, it ticks the select-all box.
     */
    private void selectItem(Message file, FileViewHolder holder) {
        file.setDelivered(true);
        holder.selectedIcon.setVisibility(View.VISIBLE);
        selectedItems.add(file);
        if (actionMode != null) {
            actionMode.setTitle(String.valueOf(selectedItems.size()));
        }
        if (selectedItems.size() == getItems().size()) {
            selectAllCheckBox.setChecked(true);
            selectAllCheckBox.setSelected(true);
        }
    }

    /**
     * Any deselection unticks select-all. Removing the last selected file finishes the action mode
     * and sets it to null, so the next tap opens files again.
     */
    private void deselectItem(Message file, FileViewHolder holder) {
        selectAllCheckBox.setChecked(false);
        selectAllCheckBox.setSelected(false);
        file.setDelivered(false);
        holder.selectedIcon.setVisibility(View.GONE);
        selectedItems.remove(file);
        if (actionMode != null) {
            actionMode.setTitle(String.valueOf(selectedItems.size()));
            if (selectedItems.size() == 0) {
                actionMode.finish();
                actionMode = null;
            }
        }
    }

    /**
     * Linear search by message id that returns -1 when the id is absent.
     */
    public int findPosition(String messageId) {
        final List<Message> items = getItemsOrEmpty();
        for (int index = 0; index < items.size(); index++) {
            if (items.get(index).getId().equals(messageId)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Removes every item whose id matches a message in the argument and notifies the RecyclerView
     * once per removal. index tracks the adapter position. For items A, B, C with B removed: A is
     * kept and index becomes 1; B is removed and notified at 1, and index stays 1; C now sits at
     * position 1. Returns the number of items left.
     */
    public int removeItems(List<Message> messages) {
        int index = 0;
        Iterator<Message> iterator = getItems().iterator();
        while (iterator.hasNext()) {
            Message item = iterator.next();
            boolean removed = false;
            for (Message message : messages) {
                if (item.getId().equals(message.getId())) {
                    iterator.remove();
                    notifyItemRemoved(index);
                    notifyItemRangeChanged(index, getItems().size());
                    removed = true;
                    break;
                }
            }
            // A removed item's position is taken by the next one
            if (!removed) {
                index++;
            }
        }
        return getItems().size();
    }

    /**
     * Walks the list the same way, but an item matches when its flags value equals the id parsed
     * as an int. An id that is not a number makes Integer.parseInt throw NumberFormatException.
     */
    public int removeItemsById(List<String> fileIds) {
        int index = 0;
        Iterator<Message> iterator = getItems().iterator();
        while (iterator.hasNext()) {
            Message item = iterator.next();
            boolean removed = false;
            for (String fileId : fileIds) {
                if (item.getFlags() == Integer.parseInt(fileId)) {
                    iterator.remove();
                    notifyItemRemoved(index);
                    notifyItemRangeChanged(index, getItems().size());
                    removed = true;
                    break;
                }
            }
            // A removed item's position is taken by the next one
            if (!removed) {
                index++;
            }
        }
        return getItems().size();
    }

    public List<Message> getSelectedItems() {
        if (this.selectedItems != null) {
            // Returns a copy, so callers cannot change the adapter's selection list.
            return new ArrayList<>(this.selectedItems);
        }
        return null;
    }

    private void loadPreview(FileViewHolder holder, byte[] encryptionKey) {
        Glide.with(holder.itemView.
                getContext())
                .load(encryptionKey)
                .into(holder.previewImage);
    }

    private void loadIcon(FileViewHolder holder, int resourceId) {
        Glide.with(holder.itemView.
                getContext())
                .load(Integer.valueOf(resourceId))
                .into(holder.iconImage);
    }

    private void updateStarred(FileViewHolder holder, Message file) {
        // The star is hidden first so a recycled row resets, then shown only when the error code
        // equals 1.
        holder.starredIcon.setVisibility(View.GONE);
        if (file.getErrorCode() == 1) {
            holder.starredIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sorts by timestamp, newest first, and redraws every row.
     */
    public void sortByNameDescending() {
        Collections.sort(getItems(), new Comparator<Message>() {
            public int compare(Message message1, Message message2) {
                return compareItems(message1, message2);
            }

            public int compareItems(Message message1, Message message2) {
                return message2.getTimestamp().compareTo(message1.getTimestamp());
            }
        });
        notifyDataSetChanged();
    }

    /**
     * Sorts by timestamp, oldest first.
     */
    public void sortByNameAscending() {
        Collections.sort(getItems(), new Comparator<Message>() {
            public int compare(Message message1, Message message2) {
                return compareItems(message1, message2);
            }

            public int compareItems(Message message1, Message message2) {
                return message1.getTimestamp().compareTo(message2.getTimestamp());
            }
        });
        notifyDataSetChanged();
    }

    /**
     * Sorts by duration value, largest first; this is the same value shown as the file size.
     */
    public void sortBySizeDescending() {
        Collections.sort(getItems(), new Comparator<Message>() {
            public int compare(Message message1, Message message2) {
                return compareItems(message1, message2);
            }

            public int compareItems(Message message1, Message message2) {
                return message2.getDuration().compareTo(message1.getDuration());
            }
        });
        notifyDataSetChanged();
    }

    /**
     * Sorts by duration value, smallest first.
     */
    public void sortBySizeAscending() {
        Collections.sort(getItems(), new Comparator<Message>() {
            public int compare(Message message1, Message message2) {
                return compareItems(message1, message2);
            }

            public int compareItems(Message message1, Message message2) {
                return message1.getDuration().compareTo(message2.getDuration());
            }
        });
        notifyDataSetChanged();
    }

}
