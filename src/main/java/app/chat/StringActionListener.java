/*
 * Callback that receives an action name and the active action mode.
 */
package app.chat;

import androidx.appcompat.view.ActionMode;

public interface StringActionListener {
    void onStringAction(String action, ActionMode actionMode);
}
