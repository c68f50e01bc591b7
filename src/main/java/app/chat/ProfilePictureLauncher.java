package app.chat;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.melvarex.dev.ui.messages.activities.ProfilePictureActivity;

/**
 * Opens the profile picture screen of a contact (an email) or a group (a group id) from a tapped
 * avatar.
 */
public class ProfilePictureLauncher {

    public static void openProfilePicture(Context context, ImageView pictureView, String id) {
        Intent intent = new Intent(context, ProfilePictureActivity.class);
        intent.putExtra("email", id);
        context.startActivity(intent);
    }
}
