package app.chat;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;

/**
 * One contact row (row_contact_list) of the grouped contact picker: name, status, picture and a
 * badge for a selected contact.
 */
public class ContactItemViewHolder extends RecyclerView.ViewHolder {
    private final TextView fullName;
    private final TextView username;
    private final ImageView profilePicture;
    private final ImageView selectedBadge;

    public ContactItemViewHolder(View itemView) {
        super(itemView);
        fullName = itemView.findViewById(R.id.fullname);
        username = itemView.findViewById(R.id.username);
        profilePicture = itemView.findViewById(R.id.profile_picture);
        selectedBadge = itemView.findViewById(R.id.row_contact_selected);
    }

    public void setFullName(String name) {
        fullName.setText(name);
    }

    public void setUsername(String status) {
        username.setText(status);
    }

    /** A contact id without "@" is a group, whose picture falls back to the group icon. */
    public void setProfilePicture(Context context, String id, String url) {
        GlideUtils.loadImageRemoteCached(context, profilePicture, url, !id.contains("@"));
    }

    public void setSelected(Context context, boolean selected) {
        selectedBadge.setVisibility(selected ? View.VISIBLE : View.GONE);
        itemView.setBackgroundColor(selected ? context.getResources().getColor(R.color.rowSelected) : context.getResources().getColor(android.R.color.transparent));
    }

    public ImageView getSelectedBadge() {
        return selectedBadge;
    }
}
