package app.chat;

import android.os.Bundle;

import com.melvarex.editor.editimage.EditImageActivity;

public abstract class BaseEditFragment extends wd {

    protected EditImageActivity editActivity;

    /**
     * Caches the host activity on first use. Subclasses read editActivity directly, so it must be
     * set before their handlers run.
     */
    protected EditImageActivity getEditActivity() {
        if (editActivity == null) {
            editActivity = (EditImageActivity) w();
        }
        return editActivity;
    }

    public void e(Bundle savedInstanceState) {
        super.e(savedInstanceState);
        // Filled in here and in O() so editActivity is ready before subclasses use it.
        getEditActivity();
    }

    public void O() {
        super.O();
        getEditActivity();
    }
}
