/*
 * Maps each tapped item of the search screen's selection menu to a fixed action name and passes
 * it, with the current action mode, to the search activity's onStringAction. The menu covers the
 * message actions (delete, forward, info, edit, share, star, unstar, copy) and also select all,
 * pin and unpin. Each branch except copy reports the tap as handled, and items not listed return
 * false.
 */
package app.chat;

import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.melvarex.dev.R;
import com.melvarex.dev.ui.search.SearchActivity;

public class SearchActionCallback extends MenuActionModeCallback {

    /**
     * Target of every action name; it is fixed at construction.
     */
    private SearchActivity activity;

    public SearchActionCallback(SearchActivity activity, int menuResId) {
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
            // Copy is forwarded, but then control reaches the final return false, unlike the
            // branches around it.
            activity.onStringAction("COPY_ACTION", actionMode);
        } else if (itemId == R.id.action_select_all) {
            activity.onStringAction("SELECT_ALL_ACTION", actionMode);
            return true;
        } else if (itemId == R.id.action_pin) {
            activity.onStringAction("CONVERSATION_PIN_ACTION", actionMode);
            return true;
        } else if (itemId == R.id.action_unpin) {
            activity.onStringAction("CONVERSATION_UNPIN_ACTION", actionMode);
            return true;
        }

        return false;
    }
}
