/*
 * Handles a selection menu with a single delete action. A tap on delete calls the listener with
 * action code 0 and the current action mode and is reported as handled; any other item returns
 * false.
 */
package app.chat;

import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.melvarex.dev.R;

public class DeleteOnlyActionCallback extends MenuActionModeCallback {

    private final ItemActionListener deleteListener;

    public DeleteOnlyActionCallback(int menuResId, ItemActionListener deleteListener) {
        super(menuResId);
        this.deleteListener = deleteListener;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {

        int itemId = menuItem.getItemId();

        if (itemId == R.id.action_delete) {
            deleteListener.onItemAction(0, actionMode);
            return true;

        }

        return false;
    }
}
