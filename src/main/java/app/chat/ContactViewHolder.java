/*
 * Fills one contact row with a user's display name, status and profile picture. Tapping the
 * picture opens the full profile picture, and tapping the row opens a direct conversation with
 * that user. The views are looked up once in the constructor and reused on every bind. bindContact
 * acts on the holder passed to it rather than on this one, and the adapter passes the holder
 * itself.
 */
package app.chat;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;
import com.melvarex.dev.ui.messages.activities.MessageListActivity;

public class ContactViewHolder extends RecyclerView.ViewHolder {

    private final TextView fullNameView;
    private final TextView usernameView;
    private final ImageView profileImageView;
    private final ImageView selectedIndicator;
    private final ImageView audioCallButton;
    private final ImageView videoCallButton;

    /**
     * Taken from the item view at construction; openConversation starts the message screen from
     * this context.
     */
    private Context context;

    public ContactViewHolder(View itemView) {

        super(itemView);

        context = itemView.getContext();

        this.fullNameView = (TextView) itemView.findViewById(R.id.fullname);
        this.usernameView = (TextView) itemView.findViewById(R.id.username);
        this.profileImageView = (ImageView) itemView.findViewById(R.id.profile_picture);
        this.selectedIndicator = (ImageView) itemView.findViewById(R.id.row_contact_selected);
        this.audioCallButton = (ImageView) itemView.findViewById(R.id.btn_call_audio);
        this.videoCallButton = (ImageView) itemView.findViewById(R.id.btn_call_video);
    }

    public void bindContact(final ContactViewHolder holder, final User user) {

        holder.fullNameView.setText(user.getDisplayName());
        // An email value without an at sign selects the circular image style, so a value that
        // contains one loads with isCircle false.
        final boolean isCircle = !user.getEmailAddress().contains("@");
        GlideUtils.loadImageRemoteCached(holder.itemView.getContext(), holder.profileImageView, user.getPictureUrl(), isCircle);

        holder.profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProfilePictureLauncher.openProfilePicture(holder.itemView.getContext(), holder.profileImageView, user.getEmailAddress());
            }
        });
        // Set on every bind, so a recycled row always ends up with the primary text color.
        holder.fullNameView.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.textPrimary));
        holder.usernameView.setText(user.getStatus());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openConversation(user);
            }
        });
    }

    private void openConversation(User user) {

        Intent intent = new Intent(context, MessageListActivity.class);
        // The recipient is built from getEmail and the display name, and the channel type is
        // always direct for contact rows.
        intent.putExtra("BUNDLE_RECIPIENT", new UserAccount(user.getEmail(), user.getDisplayName()));
        intent.putExtra("BUNDLE_CHANNEL_TYPE", "direct");
        context.startActivity(intent);

    }


}
