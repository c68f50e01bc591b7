/*
 * Maps each tapped item of the starred messages selection menu to a fixed action name. It forwards
 * that name, with the current action mode, to the starred message activity's onStringAction.
 * Delete, forward, info, edit, share, star and unstar are reported as handled, and items not
 * listed return false.
 */
package app.chat;

import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.melvarex.dev.R;
import com.melvarex.dev.ui.messages.activities.StarredMessageActivity;

public class StarredMessageActionCallback extends MenuActionModeCallback {

    /**
     * Receives every action name; it is set once at construction.
     */
    private StarredMessageActivity activity;

    public StarredMessageActionCallback(StarredMessageActivity activity, int menuResId) {
        super(menuResId);
        this.activity = activity;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {

        int itemId = menuItem.getItemId();

        if (itemId == R.id.action_delete) {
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
            // Copy is forwarded but has no return true, so the method still returns false for it.
            activity.onStringAction("COPY_ACTION", actionMode);
        }

        return false;
    }
}
