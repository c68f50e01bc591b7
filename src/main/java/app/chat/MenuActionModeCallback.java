/*
 * Base ActionMode callback that inflates the given menu resource when the mode starts. It keeps
 * that menu so subclasses can show or hide items by id, and it tells an optional listener when the
 * mode ends. Subclasses supply onActionItemClicked.
 */
package app.chat;

import android.view.Menu;

import androidx.appcompat.view.ActionMode;

public abstract class MenuActionModeCallback implements ActionMode.Callback {

    public interface ActionModeClosedListener {
        void onActionModeClosed();
    }

    /**
     * Null until onCreateActionMode runs, so hideItem, showItem and showAllItems may only be
     * called once the mode has started.
     */
    private Menu menu;
    private int menuRes;
    private ActionModeClosedListener listener;

    public MenuActionModeCallback(final int menuRes) {
        this.menuRes = menuRes;
    }

    public void setActionModeListener(ActionModeClosedListener listener) {
        this.listener = listener;
    }

    public void hideItem(int id) {
        // findItem returns null for an id that isn't in the inflated menu, so an unknown id throws
        // NullPointerException here.
        menu.findItem(id).setVisible(false);
    }

    public void showItem(int id) {
        menu.findItem(id).setVisible(true);
    }

    public void showAllItems() {
        final int size = menu.size();
        for (int i = 0; i < size; ++i) {
            menu.getItem(i).setVisible(true);
        }
    }

    @Override
    public boolean onCreateActionMode(final ActionMode actionMode, final Menu menu) {
        this.menu = menu;
        actionMode.getMenuInflater().inflate(menuRes, menu);
        return true;
    }

    @Override
    public void onDestroyActionMode(final ActionMode mode) {
        if (listener != null) {
            listener.onActionModeClosed();
        }
    }

    @Override
    public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
        return true;
    }
}
