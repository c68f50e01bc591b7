/*
 * Maps each tapped item of the message selection menu to a fixed action name. It hands that name,
 * with the current action mode, to the message list activity's onStringAction. Reply, delete,
 * forward, info, edit, share, star and unstar are reported as handled, and unknown items return
 * false.
 */
package app.chat;

import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.melvarex.dev.R;
import com.melvarex.dev.ui.messages.activities.MessageListActivity;

public class MessageListActionCallback extends MenuActionModeCallback {

    /**
     * Receives every action name; it is set once in the constructor.
     */
    private MessageListActivity activity;

    public MessageListActionCallback(MessageListActivity activity, int menuResId) {
        super(menuResId);
        this.activity = activity;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {

        int itemId = menuItem.getItemId();

        if (itemId == R.id.action_reply) {
            activity.onStringAction("REPLY_ACTION", actionMode);
            return true;
        } else if (itemId == R.id.action_delete) {
            activity.onStringAction("DELETE_ACTION", actionMode);
            return true;
        } else if (itemId == R.id.action_forward) {
            activity.onStringAction("FORWARD_ACTION", actionMode);
            return true;
        } else if (itemId == R.id.action_info) {
            activity.onStringAction("INFO_ACTION", actionMode);
            return true;
        } else if (itemId == R.id.action_edit) {
            activity.onStringAction("EDIT_ACTION", actionMode);
            return true;
        } else if (itemId == R.id.action_share) {
            activity.onStringAction("SHARE_ACTION", actionMode);
            return true;
        } else if (itemId == R.id.action_star) {
            activity.onStringAction("STAR_ACTION", actionMode);
            return true;
        } else if (itemId == R.id.action_unstar) {
            activity.onStringAction("UNSTAR_ACTION", actionMode);
            return true;
        } else if (itemId == R.id.action_copy) {
            // Copy is passed on like the others, but this branch has no return true, so execution
            // reaches the final return false.
            activity.onStringAction("COPY_ACTION", actionMode);
        }

        return false;
    }

}
