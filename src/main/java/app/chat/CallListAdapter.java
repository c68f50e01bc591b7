/*
 * Binds call records to rows and runs a multi-select through a support action mode. A long press
 * starts the mode and selects its row, later taps toggle rows, and the mode's title shows the
 * count. The selection in selectedItems is emptied whenever the mode ends: through clearSelection,
 * when the last row is unselected, or when the callback reports a close through
 * onActionModeClosed. Outside the mode, a tap opens the call's details and the call button starts
 * a new call through the CallHandler.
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
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;
import com.melvarex.dev.ui.contacts.activites.CallDetailsActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The call history rows of the calls tab: peer, time and direction. A tap opens the call's
 * details, the phone button calls the peer again, and a long press starts the multi-select that
 * CallFragment deletes from.
 */
public class CallListAdapter extends BaseRecyclerAdapter<CallRecord, CallListAdapter.CallViewHolder>
        implements MenuActionModeCallback.ActionModeClosedListener {

    private final MenuActionModeCallback actionModeCallback;
    private final CallHandler callHandler;
    private final List<CallRecord> selectedItems = new ArrayList<>();
    private ActionMode actionMode;

    public CallListAdapter(Context context, List<CallRecord> calls, MenuActionModeCallback actionModeCallback, CallHandler callHandler) {
        super(context, calls);
        this.actionModeCallback = actionModeCallback;
        this.callHandler = callHandler;
        // The adapter registers itself so that a mode closed from the toolbar also clears the
        // marked rows.
        this.actionModeCallback.setActionModeListener(this);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from hashCode, so two records that hash alike get the same id.
        return getItem(position).hashCode();
    }

    @Override
    public CallViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CallViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_call, parent, false));
    }

    @Override
    public void onBindViewHolder(final CallViewHolder holder, int position) {
        final CallRecord call = getItem(position);
        // The call id holds the peer: an email for a direct call, a group id otherwise.
        final String peerId = call.getCallId();
        // An unknown peer gets a placeholder user whose email and name are both the raw id.
        User contact = ChatManager.getInstance().getMessageSender().findUser(peerId);
        if (contact == null) {
            contact = new UserAccount();
            contact.setEmail(peerId);
            contact.setDisplayName(peerId);
        }
        final User peer = contact;
        // The last argument is true for an id without '@', which the comment above marks as a
        // group.
        GlideUtils.loadImageRemoteCached(getContext(), holder.picture, peer.getPictureUrl(), !peerId.contains("@"));
        holder.name.setText(peer.getDisplayName());
        holder.time.setText(Clock.formatChatDate(getContext(), call.getStartTime()));
        // Status 2 shows the green received icon, status 3 the red one, and any other status the
        // outgoing icon.
        if (call.getCallStatus() == 2) {
            holder.statusIcon.setImageResource(R.drawable.ic_call_received_green);
        } else if (call.getCallStatus() == 3) {
            holder.statusIcon.setImageResource(R.drawable.ic_call_received_red);
        } else {
            holder.statusIcon.setImageResource(R.drawable.ic_call_made_green);
        }
        holder.callButton.setImageResource("video".equals(call.getCallType()) ? R.drawable.ic_label_video : R.drawable.ic_call_received_green);
        // Any call type other than "video", including null, calls back with audio. An id without
        // '@', such as "team42", is called as a group.
        holder.callButton.setOnClickListener(v -> callHandler.startCall(peer, "video".equals(call.getCallType()) ? "video" : "audio", peerId.contains("@") ? "direct" : "group"));
        // Holders are recycled, so the background is set again on every bind.
        updateSelection(holder, selectedItems.contains(call));

        holder.itemView.setOnClickListener(v -> {
            // While the mode is open, a tap toggles the row instead of opening details.
            if (actionMode != null) {
                toggleSelection(call);
                updateSelection(holder, selectedItems.contains(call));
            } else {
                Intent intent = new Intent(getContext(), CallDetailsActivity.class);
                // The whole record travels as an extra, so CallRecord has to be Serializable or
                // Parcelable.
                intent.putExtra("call", call);
                getContext().startActivity(intent);
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            // A long press while the mode is open does nothing, but it is still consumed by
            // returning true.
            if (actionMode == null) {
                // The cast requires the row's context to be an AppCompatActivity.
                actionMode = ((AppCompatActivity) v.getContext()).startSupportActionMode(actionModeCallback);
                toggleSelection(call);
                updateSelection(holder, true);
            }
            return true;
        });
    }

    private void updateSelection(CallViewHolder holder, boolean selected) {
        holder.itemView.setBackgroundColor(selected ? holder.itemView.getResources().getColor(R.color.rowSelected)
                : holder.itemView.getResources().getColor(android.R.color.transparent));
    }

    private void toggleSelection(CallRecord call) {
        // remove returns false when the record is absent, so a single call toggles it; matching
        // relies on CallRecord's equals.
        if (!selectedItems.remove(call)) {
            selectedItems.add(call);
        }
        // Unselecting the last row ends the mode. For example, with one row selected, tapping it
        // again empties the list and clearSelection finishes the mode.
        if (selectedItems.isEmpty()) {
            clearSelection();
        } else if (actionMode != null) {
            actionMode.setTitle(String.valueOf(selectedItems.size()));
        }
    }

    /**
     * The live list is returned, so callers see and affect the selection itself.
     */
    public List<CallRecord> getSelectedItems() {
        return selectedItems;
    }

    public void selectAll() {
        selectedItems.clear();
        // The selection becomes every shown record and stays in sync with the title count.
        selectedItems.addAll(getItems());
        if (actionMode != null) {
            actionMode.setTitle(String.valueOf(selectedItems.size()));
        }
        notifyDataSetChanged();
    }

    /** Ends the selection: closes the action mode and clears the marked rows. */
    public void clearSelection() {
        if (actionMode != null) {
            // The field is cleared before finish, so code running during finish already sees the
            // mode as closed.
            ActionMode mode = actionMode;
            actionMode = null;
            mode.finish();
        }
        selectedItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onActionModeClosed() {
        // The mode was closed from outside the adapter, so only local state is reset here.
        actionMode = null;
        selectedItems.clear();
        notifyDataSetChanged();
    }

    static class CallViewHolder extends RecyclerView.ViewHolder {
        final ImageView picture;
        final TextView name;
        final TextView time;
        final ImageView statusIcon;
        final ImageView callButton;

        CallViewHolder(View itemView) {
            super(itemView);
            picture = itemView.findViewById(R.id.profile_picture);
            name = itemView.findViewById(R.id.fullname);
            time = itemView.findViewById(R.id.call_time);
            statusIcon = itemView.findViewById(R.id.call_status_icon);
            callButton = itemView.findViewById(R.id.btn_call_again);
        }
    }
}
