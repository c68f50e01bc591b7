/*
 * Shows one row per conversation with its avatar, display name and storage size, and opens a file
 * list for that conversation when the row is tapped. The constructor gives the conversations to
 * the base adapter and keeps its own copy of the sizes list. bindContact reads a conversation and
 * its size at the same position, so the two lists must be in the same order and the sizes list
 * must be at least as long. onCreateViewHolder and onBindViewHolder only pass their work to
 * createContactViewHolder and bindContact.
 */
package app.chat;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;
import com.melvarex.dev.ui.settings.ManageStorageFileListActivity;

import java.util.ArrayList;
import java.util.List;

public class ContactStorageAdapter extends BaseRecyclerAdapter {

    private final List<Conversation> items;
    /**
     * Storage size for each conversation, paired with it by index. The list is copied, so later
     * changes to the caller's list cannot shift the pairing.
     */
    private final List<Long> sizes;

    public ContactStorageAdapter(Context context, List<Conversation> messages, List<Long> sizes) {
        super(context, messages);
        this.items = new ArrayList<>(messages);
        this.sizes = new ArrayList<>(sizes);
    }

    /**
     * Keeps the three row views found once per inflated row, so binding does not search the view
     * tree again.
     */
    class ContactViewHolder extends RecyclerView.ViewHolder {

        private final ImageView profileImage;
        private final TextView displayName;
        private final TextView sizeText;

        public ContactViewHolder(View view) {
            super(view);
            this.profileImage = (ImageView) view.findViewById(R.id.profile_picture);
            this.displayName = (TextView) view.findViewById(R.id.display_name);
            this.sizeText = (TextView) view.findViewById(R.id.storage_size);
        }

    }

    public ContactViewHolder createContactViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets the RecyclerView attach the row itself, while the
        // parent still supplies the layout parameters.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.row_manage_storage_contact, parent, false);
        return new ContactViewHolder(view);
    }

    @Override
    public long getItemId(int position) {
        // The conversation's hashCode is the row id; a position whose item is null gets 0.
        if (getItem(position) != null) {
            return ((Conversation) getItem(position)).hashCode();
        }
        return 0L; 
    }

    public void bindContact(ContactViewHolder holder, int position) {

        final Conversation item = (Conversation) getItem(position);
        // The size comes from the copied list at the same position as the conversation.
        Long size = sizes.get(position);
        // A direct chat shows the avatar of the account found for its contact id. If no account is
        // found, a placeholder account is built from the contact id so its picture URL can still
        // be loaded. A group shows its thumbnail; the last argument is true for groups and false
        // for direct chats. A conversation that is neither direct nor group loads no image.
        if (item.isDirect()) {
            User account = ChatManager.getInstance().getMessageSender().findAccount(item.getContactId());
            if (account != null) {
                GlideUtils.loadImageRemoteCached(holder.itemView.getContext(), holder.profileImage, account.getPictureUrl(), false);
            } else {
                User user = new UserAccount();
                user.setEmail(item.getContactId());
                user.setDisplayName(user.getScreenName());
                GlideUtils.loadImageRemoteCached(holder.itemView.getContext(), holder.profileImage, user.getPictureUrl(), false);
            }
        } else if (item.isGroup()) {
            ChatGroup userInfo = ChatManager.getInstance().getMessageFactory().getGroup(item.getConversationId());
            GlideUtils.loadImageRemoteCached(holder.itemView.getContext(), holder.profileImage, userInfo.getThumbnailUrl(), true);
        }

        String displayName;
        // Uses the full name, then the contact id, then empty text, so the name view never
        // receives null.
        if (item.getContactFullname() != null) { displayName = item.getContactFullname(); }
        else if (item.getContactId() != null) { displayName = item.getContactId(); }
        else { displayName = ""; }

        holder.displayName.setText(displayName);

        // Formatted once and used both as the row text and as the "size" extra given to the file
        // list.
        final String sizeText = StringUtils.formatFileSize(size.longValue());
        holder.sizeText.setText(sizeText);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The extras tell the file list which conversation to show. A direct chat passes
                // its contact id and a group passes its conversation id, both under the same
                // recipient key. Request code 1000 lets the host activity recognise the result.
                // The cast requires the adapter's context to be an AppCompatActivity.
                Intent intent = new Intent(getContext(), ManageStorageFileListActivity.class);
                if (item.isDirect()) {
                    intent.putExtra("BUNDLE_CHANNEL_TYPE", "direct");
                    intent.putExtra("BUNDLE_RECIPIENT_ID", item.getContactId());
                } else if (item.isGroup()) {
                    intent.putExtra("BUNDLE_CHANNEL_TYPE", "group");
                    intent.putExtra("BUNDLE_RECIPIENT_ID", item.getConversationId());
                }
                intent.putExtra("size", sizeText);
                ((AppCompatActivity) getContext()).startActivityForResult(intent, 1000);

            }
        });

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createContactViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindContact((ContactViewHolder) holder, position);
    }

}
