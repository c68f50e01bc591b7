/*
 * Turns taps on the conversation selection menu into named actions. Delete, select all, pin and
 * unpin each pass their action name and the active action mode to the dispatcher, and each reports
 * the tap as handled. Any other menu item returns false, so the tap is not consumed here.
 */
package app.chat;

import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.melvarex.dev.R;

public class ConversationActionModeCallback extends MenuActionModeCallback {

    private final ActionDispatcher actionDispatcher;

    public ConversationActionModeCallback(ActionDispatcher actionDispatcher, int menuResId) {
        super(menuResId);
        this.actionDispatcher = actionDispatcher;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {

        int itemId = menuItem.getItemId();

        if (itemId == R.id.action_delete) {
            actionDispatcher.dispatch("DELETE_ACTION", actionMode);
            return true;
        } else if (itemId == R.id.action_select_all) {
            actionDispatcher.dispatch("SELECT_ALL_ACTION", actionMode);
            return true;
        } else if (itemId == R.id.action_pin) {
            actionDispatcher.dispatch("CONVERSATION_PIN_ACTION", actionMode);
            return true;
        } else if (itemId == R.id.action_unpin) {
            actionDispatcher.dispatch("CONVERSATION_UNPIN_ACTION", actionMode);
            return true;
        }

        return false;
    }
}
