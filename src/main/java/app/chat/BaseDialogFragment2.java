/*
 * Tracks whether the dialog is showing: show sets the flag and onDismiss clears it.
 */
package app.chat;

import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A DialogFragment that knows whether it is showing.
 */
public class BaseDialogFragment2 extends DialogFragment {

    private boolean shown;

    public boolean isShown() {
        return shown;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Set before super.show, so isShown is already true before the dialog appears on screen.
        shown = true;
        super.show(manager, tag);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        shown = false;
        super.onDismiss(dialog);
    }
}
