/*
 * Caches the host activity as an EditImageActivity for the editor panels, filling the field in
 * onActivityCreated and onResume so subclass methods that run afterwards can read editActivity
 * directly.
 */
package app.chat;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.melvarex.editor.editimage.EditImageActivity;

public abstract class BaseEditFragment extends Fragment {

    protected EditImageActivity editActivity;

    /**
     * Looks the activity up only while the field is null, so a fetched value is kept; the cast
     * throws ClassCastException if the host is not an EditImageActivity.
     */
    protected EditImageActivity getEditActivity() {
        if (editActivity == null) {
            editActivity = (EditImageActivity) getActivity();
        }
        return editActivity;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getEditActivity();
    }

    public void onResume() {
        super.onResume();
        getEditActivity();
    }
}
