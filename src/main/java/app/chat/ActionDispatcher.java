/*
 * Shows the conversations in a list and reacts to taps and multi-select actions. onResume
 * registers a change listener with the conversation manager and reloads, and onPause removes the
 * listener, so change callbacks reach this fragment only while it is in front. reload builds a
 * fresh adapter over the manager's list. refresh redraws the existing adapter on the UI thread.
 * dispatch copies the current selection and sends delete, pin or unpin requests to the manager;
 * changeListener reloads the list when each request reports that it has finished.
 */
package app.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;
import com.melvarex.dev.ui.messages.activities.MessageListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The chats tab: the conversations from the database, newest first, with their last message, time
 * and unread count. A tap opens the chat; the selection actions (delete, select all, pin, unpin)
 * arrive through dispatch from ConversationActionModeCallback.
 */
public class ActionDispatcher extends Fragment implements ClickListener {

    private RecyclerView conversationList;
    private View emptyView;
    private ConversationListAdapter adapter;

    public static ActionDispatcher newInstance() {
        return new ActionDispatcher();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conversation_list, container, false);
        conversationList = view.findViewById(R.id.conversations_list);
        // Rows are laid out in a single vertical column.
        conversationList.setLayoutManager(new LinearLayoutManager(getActivity()));
        emptyView = view.findViewById(R.id.layout_no_conversations);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is attached before reload, so changes made while the fragment was paused
        // are picked up by the fresh load.
        ChatManager.getInstance().getGroupHandler().setConversationsListener(conversationsListener);
        reload();
    }

    @Override
    public void onPause() {
        super.onPause();
        // After this, conversation changes no longer call refresh until the next onResume.
        ChatManager.getInstance().getGroupHandler().setConversationsListener(null);
    }

    /** A new or changed conversation: the shown list (the manager's own) is sorted and redrawn. */
    private final SettingsCallback conversationsListener = new SettingsCallback() {
        @Override
        public void onMessageChanged(Conversation item, String message) {
            refresh();
        }

        @Override
        public void onMessageDeleted(Conversation item, String message) {
            refresh();
        }
    };

    private void refresh() {
        // Without an activity there is no UI thread to post to, so the update is dropped.
        if (getActivity() == null) {
            return;
        }
        // The adapter and views are touched only on the UI thread, whatever thread the callback
        // arrived on.
        getActivity().runOnUiThread(() -> {
            // The adapter stays null until the first reload, and isAdded skips the redraw once the
            // fragment has left its activity.
            if (adapter != null && isAdded()) {
                ChatManager.getInstance().getGroupHandler().getConversations();
                // Redraws every row and then shows the empty view only when no rows remain.
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
            }
        });
    }

    /** Reads the conversations again and shows them. */
    public void reload() {
        ConversationManager conversationManager = ChatManager.getInstance().getGroupHandler();
        // Loading comes first so that getConversations below hands the adapter the current list.
        conversationManager.loadConversations();
        // A new adapter replaces the old one on every reload, so any selection held by the
        // previous adapter is dropped.
        adapter = new ConversationListAdapter(getActivity(), conversationManager.getConversations(),
                new ConversationActionModeCallback(this, R.menu.menu_fragment_conversations_multiselect));
        adapter.setClickListener(this);
        conversationList.setAdapter(adapter);
        emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onConversationClick(Conversation conversation, int position) {
        // The recipient is rebuilt from the conversation's contact id and full name and passed
        // with the channel type.
        Intent intent = new Intent(getActivity(), MessageListActivity.class);
        intent.putExtra("BUNDLE_RECIPIENT", new UserAccount(conversation.getContactId(), conversation.getContactFullname()));
        intent.putExtra("BUNDLE_CHANNEL_TYPE", conversation.getChannelType());
        startActivity(intent);
    }

    public void dispatch(String action, final ActionMode mode) {
        // The copy keeps the chosen conversations fixed even if the adapter's selection changes
        // later, such as while the delete dialog waits for an answer.
        final List<Conversation> selected = new ArrayList<>(adapter.getSelectedConversations());
        if (action.equals("DELETE_ACTION")) {
            // Only delete asks for confirmation. The negative button just closes the dialog and
            // leaves the action mode open.
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.delete_conversation_sure)
                    .setNegativeButton(R.string.delete_conversation_discard, (dialog, which) -> dialog.dismiss())
                    .setPositiveButton(R.string.delete_conversation_text, (dialog, which) -> {
                        for (Conversation conversation : selected) {
                            // Each finished deletion that reports through changeListener reloads
                            // the whole list, so deleting three conversations can reload up to
                            // three times.
                            ChatManager.getInstance().getGroupHandler().deleteConversation(conversation, changeListener);
                        }
                        // The mode ends as soon as the requests are sent, not when they complete.
                        mode.finish();
                    }).show();
        } else if (action.equals("SELECT_ALL_ACTION")) {
            // Select all keeps the action mode open so another action can follow.
            adapter.selectAll();
        } else if (action.equals("CONVERSATION_PIN_ACTION")) {
            for (Conversation conversation : selected) {
                ChatManager.getInstance().getGroupHandler().pinConversation(conversation, changeListener);
            }
            mode.finish();
        } else if (action.equals("CONVERSATION_UNPIN_ACTION")) {
            for (Conversation conversation : selected) {
                ChatManager.getInstance().getGroupHandler().unpinConversation(conversation, changeListener);
            }
            mode.finish();
        }
    }

    /**
     * Only the finished callback acts. The started and progress callbacks are deliberately empty.
     */
    private final TransferListener changeListener = new TransferListener() {
        @Override
        public void onTransferStarted(Conversation item, ChatException ex) {
        }

        @Override
        public void onTransferProgress(Conversation item, ChatException ex) {
        }

        @Override
        public void onTransferFinished(Conversation item, ChatException ex) {
            // reload needs the fragment's views and activity, so a result arriving after the
            // fragment is detached is ignored.
            if (isAdded()) {
                reload();
            }
        }
    };
}
