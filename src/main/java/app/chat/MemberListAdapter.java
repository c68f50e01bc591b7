/*
 * Binds a shared list of User objects to group-member rows. Each bind looks up the group by
 * groupId through the message factory to find that member's role. It also sets a click handler
 * that checks selectable and the listener when the tap happens. The list is held by reference, so
 * the caller must notify the adapter after changing it.
 */
package app.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;

import java.util.List;

/**
 * The members of a group as rows of photo, name and role ("Yönetici" for admins). When selectable,
 * a tap on a row goes to the MemberClickListener.
 */
public class MemberListAdapter extends RecyclerView.Adapter<MemberListAdapter.ViewHolder> {

    private final Context context;
    private final List<User> members;
    private final String groupId;
    /**
     * False by default, so taps are ignored until setSelectable(true) is called.
     */
    private boolean selectable;
    private MemberClickListener memberClickListener;

    public MemberListAdapter(Context context, List<User> members, String groupId) {
        this.context = context;
        this.members = members;
        this.groupId = groupId;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setMemberClickListener(MemberClickListener memberClickListener) {
        this.memberClickListener = memberClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_group_member, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final User user = members.get(position);
        holder.name.setText(user.getDisplayName());
        // Looked up on every bind; when the group isn't found the role text is left empty.
        ChatGroup group = ChatManager.getInstance().getMessageFactory().getGroup(groupId);
        String role = group != null ? group.getMemberRole(user.getEmail()) : null;
        // Only the role "admin" gets a label; any other role, or null, clears the text so a
        // recycled row keeps no stale label.
        holder.role.setText("admin".equals(role) ? "Yönetici" : "");
        GlideUtils.loadImageRemoteCached(context, holder.photo, user.getPictureUrl(), true);
        // A fresh handler is set on each bind, so it replaces the one left by the row's previous
        // user.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both checks run at tap time, so setSelectable or setMemberClickListener calls
                // made after binding still take effect.
                if (selectable && memberClickListener != null) {
                    // The position is read when the tap happens because items may have moved since
                    // binding; it is RecyclerView.NO_POSITION (-1) if the row was removed.
                    memberClickListener.onMemberClick(user, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final TextView name;
        final TextView role;

        ViewHolder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.member_photo);
            name = itemView.findViewById(R.id.member_name);
            role = itemView.findViewById(R.id.member_role);
        }
    }
}
