/*
 * Handles a menu with a single send action. Tapping it passes the name SEND_ACTION and the current
 * action mode to the listener, and any other item returns false.
 */
package app.chat;

import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.melvarex.dev.R;

public class SendActionCallback extends MenuActionModeCallback {

    private final StringActionListener sendListener;

    public SendActionCallback(int menuResId, StringActionListener sendListener) {
        super(menuResId);
        this.sendListener = sendListener;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {

        int itemId = menuItem.getItemId();

        if (itemId == R.id.action_send) {
            sendListener.onStringAction("SEND_ACTION", actionMode);
            return true;

        }

        return false;
    }
}
