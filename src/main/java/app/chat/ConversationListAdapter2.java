/*
 * Drives a mixed list of header rows, conversations, contacts and found messages, all held in one
 * items list where each element's class picks the row type, layout and holder. The constructor and
 * rebuildItems show only conversations under one header, while setItems replaces the rows with up
 * to three sections and refreshes the view. Conversation rows also support a selection mode. A
 * long press starts the action mode, and later taps flip each conversation's muted flag, which
 * serves as its selected marker. The conversations field collects the selected items, and
 * clearSelection resets both the flags and the mode.
 */
package app.chat;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;
import com.melvarex.dev.ui.messages.activities.MessageListActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConversationListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements MenuActionModeCallback.ActionModeClosedListener {

    /**
     * setItems resets this flag to false before adding messages, and appendMessages adds rows
     * without consulting it.
     */
    boolean messageHeaderAdded = false;

    public static final int TYPE_HEADER = 0;
    public static final int TYPE_CONVERSATION = 1;
    public static final int TYPE_CONTACT = 2;
    public static final int TYPE_MESSAGE = 3;

    private MenuActionModeCallback actionModeCallback;
    /**
     * Holds the currently selected conversations, not the displayed ones. It starts empty and only
     * toggleSelection, selectAll and clearSelection change it.
     */
    public List<Conversation> conversations;
    private ActionMode actionMode;

    /**
     * Every row in display order. getItemViewType treats any element that is not a Conversation,
     * User or Message as a header.
     */
    private List<Object> items;
    /**
     * Filled from the constructor's list and read by rebuildItems and selectAll. setItems does not
     * change it.
     */
    private List<Conversation> initialConversations;
    private LinkClickListener selectionListener;

    public ConversationListAdapter2(List<Conversation> conversations, MenuActionModeCallback actionModeCallback) {

        this.actionModeCallback = actionModeCallback;
        this.actionModeCallback.setActionModeListener(this);
        this.conversations = new ArrayList<>();

        // Copies the elements, so adding to or removing from the caller's list later does not
        // alter this list. A null or empty list leaves it empty.
        this.initialConversations = new ArrayList<>();
        if (conversations != null && !conversations.isEmpty()) {
            for (final Conversation item : conversations) {
                this.initialConversations.add(item);
            }
        }
        rebuildItems();
    }

    public List<Conversation> getConversations() {
        return conversations;
    }

    public void setSelectionListener(LinkClickListener stringCallback) {
        this.selectionListener = stringCallback;
    }

    /**
     * Adds one header before the first conversation, and no header when there are none. It does
     * not call notifyDataSetChanged, so a caller outside the constructor must refresh the view
     * itself.
     */
    public void rebuildItems() {
        items = new ArrayList<>();
        boolean conversationAdded = false;
        for (final Conversation item : initialConversations) {
            if (!conversationAdded) {
                items.add(new HeaderItem("Sohbetler"));
                conversationAdded = true;
            }
            items.add(item);
        }
    }

    /**
     * Sections come in a fixed order, each led by a header only when it has at least one element.
     * For example, two conversations, no users and one message give header, conversation,
     * conversation, header, message. None of the three lists may be null, since each is iterated
     * directly.
     */
    public void setItems(List<Conversation> conversations, List<User> users, List<Message> messages) {
        items = new ArrayList<>();
        boolean conversationAdded = false;
        for (final Conversation item : conversations) {
            if (!conversationAdded) {
                items.add(new HeaderItem("Sohbetler"));
                conversationAdded = true;
            }
            items.add(item);
        }
        boolean contactAdded = false;
        for (final User item : users) {
            if (!contactAdded) {
                items.add(new HeaderItem("Kişiler"));
                contactAdded = true;
            }
            items.add(item);
        }
        messageHeaderAdded = false;
        for (final Message item : messages) {
            if (!messageHeaderAdded) {
                items.add(new HeaderItem("Mesajlar"));
                messageHeaderAdded = true;
            }
            items.add(item);
        }
        notifyDataSetChanged();
    }

    /**
     * Adds the messages after the existing rows with no header, which extends a message section
     * only if that section is already last.
     */
    public void appendMessages(List<Message> messages) {
        for (final Message item : messages) {
            items.add(item);
        }
        notifyDataSetChanged();
    }

    /**
     * Drops every row, headers included, and then shows only the given messages with no header.
     * Nothing happens while items is still null.
     */
    public void setMessages(List<Message> messages) {
        if(items == null)
            return;
        items.clear();
        for (final Message item : messages) {
            items.add(item);
        }
        notifyDataSetChanged();
    }

    public void removeConversation(String conversationId) {

        if (items == null) {
            return;
        }

        Iterator<Object> iterator = items.iterator();
        while (iterator.hasNext()) {
            Object next = iterator.next();
            if (next instanceof Conversation) {
                if (((Conversation) next).getConversationId().equals(conversationId)) {
                    // The row is removed through the list rather than the iterator, and the return
                    // that follows means the iterator is never advanced after the list changes.
                    // Only the first conversation with a matching id is removed.
                    items.remove(next);
                    notifyDataSetChanged();
                    return;
                }
            }
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Each of the four type constants maps to one row layout and one holder class.
        if (viewType == TYPE_HEADER) {
            View headerView = inflater.inflate(R.layout.row_header, parent, false);
            return new HeaderViewHolder(headerView);
        } else if (viewType == TYPE_CONVERSATION) {
            View conversationView = inflater.inflate(R.layout.row_conversation, parent, false);
            return new ConversationViewHolder(conversationView);
        } else if (viewType == TYPE_CONTACT) {
            View contactView = inflater.inflate(R.layout.row_contact_list, parent, false);
            return new ContactViewHolder(contactView);
        } else if (viewType == TYPE_MESSAGE) {
            View messageView = inflater.inflate(R.layout.row_message_found_in_search, parent, false);
            return new MessageViewHolder2(messageView);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        Object item = items.get(position);

        if (holder instanceof ConversationViewHolder) {

            // Each branch checks that the row's element matches its holder class and leaves the
            // row unbound if it does not.
            if (!(item instanceof Conversation))
                return;

            Conversation conversation = (Conversation) item;

            final Context context = holder.itemView.getContext();
            final ConversationViewHolder viewHolder = (ConversationViewHolder) holder;

            viewHolder.disableSwipe();
            viewHolder.bindAvatar(viewHolder, conversation);
            viewHolder.bindName(viewHolder, conversation.getContactFullname(), conversation.getContactId());
            viewHolder.bindSenderName(viewHolder, conversation);
            viewHolder.bindStatusIcon(viewHolder, conversation);
            viewHolder.bindLastMessage(viewHolder, conversation);
            viewHolder.bindTimestamp(viewHolder, conversation.getIsNew(), conversation.getTimestamp());
            updateSelectionView(conversation.isMuted(), viewHolder);
            setConversationClickListener(context, viewHolder, conversation);
            setConversationLongClickListener(context, viewHolder, conversation);
            viewHolder.bindUnreadCount(viewHolder, conversation.getUnreadCount());

        } else if (holder instanceof ContactViewHolder) {

            if (!(item instanceof User))
                return;

            ContactViewHolder viewHolder = (ContactViewHolder) holder;
            User user = (User) item;
            viewHolder.bindContact(viewHolder, user);

        } else if (holder instanceof MessageViewHolder2) {

            if (!(item instanceof Message))
                return;

            MessageViewHolder2 viewHolder2 = (MessageViewHolder2) holder;

            Message message = (Message) item;

            viewHolder2.hideContentViews(viewHolder2);
            viewHolder2.bindName(viewHolder2, message);
            viewHolder2.bindDate(viewHolder2, message);

            // These file extensions share the file layout. A type not listed here gets only the
            // name and date, because the content views were hidden first.
            switch (message.getType()) {
                case "doc":
                case "docx":

                case "rtf":
                case "txt":

                case "pdf":

                case "ppt":

                case "pptx":

                case "xls":
                case "xlsx":
                case "xla":
                case "xlt":
                    viewHolder2.bindFile(viewHolder2, message);
                    break;
                case "location":
                    viewHolder2.bindLocation(viewHolder2, message);
                    break;
                case "contact":
                    viewHolder2.bindContact(viewHolder2, message);
                    break;
                case "text":

                    Pattern pattern;
                    // A text message whose mime type value matches this URL-shaped pattern is
                    // shown as a link that reports taps to selectionListener, and any other as
                    // plain text. The pattern is compiled again on every bind.
                    String URLRegex = "^(https://ajans/[a-zA-Z0-9]+)|((http:\\/\\/www\\.|https:\\/\\/www\\.|http:\\/\\/|https:\\/\\/)?[a-z0-9]+([\\-\\.]{1}[a-z0-9]+)*\\/?\\.([a-z]{2,3})(:[0-9]{1,5})?(\\/.*)?)$";
                    pattern = Pattern.compile(URLRegex, Pattern.MULTILINE);
                    Matcher matcher = pattern.matcher(message.getMimeType());
                    if (matcher.find())
                        viewHolder2.bindLink(viewHolder2, message, selectionListener);
                    else
                        viewHolder2.bindText(viewHolder2, message);

                    break;
            }

        } else if (holder instanceof HeaderViewHolder) {

            if (!(item instanceof HeaderItem))
                return;

            HeaderItem headerItem = (HeaderItem) item;
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.bindTitle(headerItem.getTitle());
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {

        Object item = items.get(position);

        if (item instanceof Conversation) {
            return TYPE_CONVERSATION;
        } else if (item instanceof User) {
            return TYPE_CONTACT;
        } else if (item instanceof Message) {
            return TYPE_MESSAGE;
        }

        return TYPE_HEADER;
    }

    private void setConversationClickListener(Context context, final ConversationViewHolder viewHolder, final Conversation conversation) {

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // While selection mode is active, a tap changes the selection instead of opening
                // the chat. The muted flag is flipped first so the row shows its new state at
                // once.
                if (actionMode != null) {
                    conversation.setMuted(!conversation.isMuted());
                    updateSelectionView(conversation.isMuted(), viewHolder);
                    toggleSelection(conversation);
                } else {
                    Intent intent = new Intent(context, MessageListActivity.class);
                    // Outside selection mode, the recipient is built from the contact id and full
                    // name, and the conversation's own channel type is passed on.
                    intent.putExtra("BUNDLE_RECIPIENT", new UserAccount(conversation.getContactId(), conversation.getContactFullname()));
                    intent.putExtra("BUNDLE_CHANNEL_TYPE", conversation.getChannelType());
                    context.startActivity(intent);
                }
            }
        });
    }

    private void setConversationLongClickListener(Context context, final ConversationViewHolder viewHolder, final Conversation conversation) {

        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Without a callback the long press is not consumed. With a callback it is always
                // consumed, but it starts a mode and selects this row only when no mode is active
                // yet.
                if (actionModeCallback != null) {

                    if (actionMode == null) {
                        // The row's context must be an AppCompatActivity for this cast to work.
                        actionMode = ((AppCompatActivity) context).startSupportActionMode(actionModeCallback);
                        toggleSelection(conversation);

                        conversation.setMuted(!conversation.isMuted());
                        updateSelectionView(conversation.isMuted(), viewHolder);
                    }
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Shows every menu item, then hides select all and one of pin or unpin. If any selected
     * conversation has a last read time of zero, unpin is hidden; otherwise pin is hidden. The
     * argument is not read.
     */
    private void updateSelectionMenu(Conversation conversation) {

        actionModeCallback.showAllItems();
        actionModeCallback.hideItem(R.id.action_select_all);

        boolean isPinnedConversation = false;

        for (final Conversation item : conversations) {
            if (item.getLastReadTime() == 0) {
                isPinnedConversation = true;
                break;
            }
        }

        if (isPinnedConversation) {
            actionModeCallback.hideItem(R.id.action_unpin);
        } else {
            actionModeCallback.hideItem(R.id.action_pin);
        }
    }

    /**
     * Adds the conversation if it is absent, otherwise removes it, and the mode title shows the
     * count. Example: selecting A then B shows 1 then 2, and deselecting B shows 1. Deselecting A
     * empties the list, and clearSelection ends the mode and sets it to null, so no title is set.
     */
    private void toggleSelection(Conversation conversation) {

        if (!conversations.contains(conversation)) {
            conversations.add(conversation);
        } else {
            conversations.remove(conversation);
            if (conversations.size() == 0) {
                clearSelection();
            }
        }

        if (actionMode != null) {
            actionMode.setTitle(String.valueOf(conversations.size()));
        }

        updateSelectionMenu(conversation);
    }

    /**
     * INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift when the
     * selection changes.
     */
    private void updateSelectionView(boolean itemSelected, ConversationViewHolder viewHolder) {

        if (itemSelected) {
            viewHolder.selectedIcon.setVisibility(View.VISIBLE);
            viewHolder.itemView.setBackgroundColor(viewHolder.itemView.getResources().getColor(R.color.rowSelected));
        } else {
            viewHolder.selectedIcon.setVisibility(View.INVISIBLE);
            viewHolder.itemView.setBackgroundColor(viewHolder.itemView.getResources().getColor(android.R.color.transparent));
        }
    }

    /**
     * Selects every conversation from initialConversations, not the rows set by setItems. The
     * selection is cleared first so that each toggle adds. If one conversation appears twice, its
     * second toggle removes it again.
     */
    public void selectAll() {

        conversations.clear();
        for (final Conversation item : initialConversations) {
            item.setMuted(true);
            toggleSelection(item);
        }

        notifyDataSetChanged();
    }

    @Override
    public void onActionModeClosed() {
        clearSelection();
    }

    /**
     * Does nothing outside selection mode. Otherwise it finishes the mode, clears the muted flag
     * of every selected conversation, empties the selection and redraws all rows so their selected
     * look is reset.
     */
    public void clearSelection() {
        if (actionMode != null) {
            actionMode.finish();
            for (final Conversation item : conversations) {
                item.setMuted(false);
            }
            actionMode = null;
            conversations.clear();
            notifyDataSetChanged();
        }
    }
}
