/*
 * Shows a list of contacts, each with its account id and picture. Items come from the base class
 * through getItem and are cast to ContactItem. A tap on a row only passes that contact to the
 * ItemSelectListener; the adapter keeps no selection state of its own.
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

public class SelectedContactAdapter extends BaseRecyclerAdapter {

    private ItemSelectListener itemSelectListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((SelectedContactViewHolder) viewHolder, position);
    }

    public SelectedContactAdapter(Context context, List<ContactItem> models, ItemSelectListener itemSelectListener) {
        // The base class holds the list, and the context is passed on to it.
        super(context, models);
        this.itemSelectListener = itemSelectListener;
    }

    public SelectedContactViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_selected_contact_list, parent, false);
        return new SelectedContactViewHolder(view);
    }

    public void bindItem(SelectedContactViewHolder viewHolder, int position) {
        // Each item at a position must be a ContactItem, or the cast throws ClassCastException.
        viewHolder.bind((ContactItem) getItem(position), position, itemSelectListener);
    }

    class SelectedContactViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameView;
        private final ImageView pictureView;

        public SelectedContactViewHolder(View itemView) {
            super(itemView);
            this.nameView = itemView.findViewById(R.id.username);
            this.pictureView = itemView.findViewById(R.id.profile_picture);
        }

        public void bind(ContactItem contactItem, int position, ItemSelectListener listener) {
            setName(contactItem.getAccountId());
            // The account name is what the image loader receives as the picture source.
            setPicture(contactItem.getAccountName());
            setClickListener(contactItem, listener);
        }

        private void setName(String name) {
            nameView.setText(name);
        }

        private void setPicture(String thumbnailUrl) {
            GlideUtils.loadImageRemoteCached(itemView.getContext(), pictureView, thumbnailUrl, false);
        }

        private void setClickListener(final ContactItem contactItem, final ItemSelectListener listener) {
            // The listener is replaced on every bind, so a recycled row always reports the contact
            // it shows now.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    listener.onItemSelected(contactItem);
                }
            });
        }
    }
}
