package app.chat;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.melvarex.dev.R;
import com.vanniktech.emoji.EmojiTextView;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * One conversation row (row_conversation), shared by the chats list and the search results; the
 * row is drawn by ConversationListAdapter's bind steps.
 */
public class ConversationViewHolder extends RecyclerView.ViewHolder {

    final ImageView recipientPicture;
    final EmojiTextView recipientName;
    final TextView senderName;
    final EmojiTextView lastMessage;
    final TextView timestamp;
    final TextView unreadCount;
    final ImageView muteIcon;
    final ImageView pinIcon;
    final ImageView blockIcon;
    final TextView deleteButton;
    final SwipeLayout swipeLayout;
    final CircleImageView groupBadge;
    final ImageView selectedIcon;
    final ImageView statusIcon;

    public ConversationViewHolder(View itemView) {
        super(itemView);
        recipientPicture = itemView.findViewById(R.id.recipient_picture);
        recipientName = itemView.findViewById(R.id.recipient_display_name);
        senderName = itemView.findViewById(R.id.sender_display_name);
        lastMessage = itemView.findViewById(R.id.last_text_message);
        timestamp = itemView.findViewById(R.id.last_message_timestamp);
        unreadCount = itemView.findViewById(R.id.count_of_unread_messages);
        muteIcon = itemView.findViewById(R.id.mute_icon);
        pinIcon = itemView.findViewById(R.id.pin_icon);
        blockIcon = itemView.findViewById(R.id.block_icon);
        deleteButton = itemView.findViewById(R.id.message_delete);

        swipeLayout = itemView.findViewById(R.id.swipe_item);
        // Rows slide out in PullOut mode, revealing the swipe_right view from the right edge.
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewById(R.id.swipe_right));

        groupBadge = itemView.findViewById(R.id.group_badge);
        selectedIcon = itemView.findViewById(R.id.icon_selected);
        statusIcon = itemView.findViewById(R.id.status);
    }

    public void disableSwipe() {
        swipeLayout.setSwipeEnabled(false);
    }

    public void bindAvatar(ConversationViewHolder holder, Conversation conversation) {
        ConversationListAdapter.bindAvatar(holder, conversation);
    }

    public void bindName(ConversationViewHolder holder, String fullname, String contactId) {
        ConversationListAdapter.bindDisplayName(holder, fullname, contactId);
    }

    public void bindSenderName(ConversationViewHolder holder, Conversation conversation) {
        ConversationListAdapter.bindSenderName(holder, conversation);
    }

    public void bindStatusIcon(ConversationViewHolder holder, Conversation conversation) {
        ConversationListAdapter.bindStatusIcon(holder, conversation);
    }

    public void bindLastMessage(ConversationViewHolder holder, Conversation conversation) {
        ConversationListAdapter.bindLastMessage(holder, conversation);
    }

    public void bindTimestamp(ConversationViewHolder holder, boolean isUnread, long time) {
        ConversationListAdapter.bindTimestamp(holder, isUnread, time);
    }

    public void bindUnreadCount(ConversationViewHolder holder, int unreadCount) {
        ConversationListAdapter.bindUnreadCount(holder, unreadCount);
    }
}
