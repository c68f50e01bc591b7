/*
 * Binds a list of User objects to grid cells showing a name and a photo loaded through GlideUtils.
 * The list is held by reference, so changes to it appear only after the adapter is notified.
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
 * The members picked for a new group, as a grid of photos and names.
 */
public class MembersAdapter extends RecyclerView.Adapter<MembersAdapter.ViewHolder> {

    private final Context context;
    /**
     * Not copied; the caller owns this list, and its size drives getItemCount.
     */
    private final List<User> members;

    public MembersAdapter(Context context, List<User> members) {
        this.context = context;
        this.members = members;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_group_member_grid, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Each bind sets both the name and the photo, so a recycled cell shows nothing from its
        // previous user.
        User user = members.get(position);
        holder.name.setText(user.getDisplayName());
        GlideUtils.loadImageRemoteCached(context, holder.photo, user.getPictureUrl(), true);
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    /**
     * Looks up the photo and name views once, when the cell is created, so binding does no view
     * searches.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.member_photo);
            name = itemView.findViewById(R.id.member_name);
        }
    }
}
