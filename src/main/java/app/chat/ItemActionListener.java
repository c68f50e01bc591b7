/*
 * Callback that receives an integer action code and the active action mode.
 */
package app.chat;

import androidx.appcompat.view.ActionMode;

public interface ItemActionListener {
    void onItemAction(int action, ActionMode actionMode);
}
