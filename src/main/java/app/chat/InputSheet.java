/*
 * Base bottom sheet for group-name input. It builds the dialog in the app's bottom-sheet theme and
 * takes the host activity as its GroupNameListener on attach. Once the subclass view exists, it
 * focuses the field registered through setInput and asks for the soft keyboard.
 */
package app.chat;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.melvarex.dev.R;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class InputSheet extends BottomSheetDialogFragment {
    public EditText input;

    private GroupNameListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext(), R.style.BottomSheetDialogTheme);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement GroupNameListener; any other context makes this cast throw
        // ClassCastException.
        listener = (GroupNameListener) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        focusAndShowKeyboard();
    }

    private void focusAndShowKeyboard() {
        if (input != null) {
            input.requestFocus();
            if (input.getText() != null) {
                // Moves the cursor past the current text, for example to index 4 after "Team".
                input.setSelection(input.getText().toString().length());
            }
            // Skipped when the fragment has no context, because getSystemService needs one.
            if(getContext() != null) {
                ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    public void setInput(EditText text)
    {
        input = text;
    }

    public GroupNameListener getListener()
    {
        return listener;
    }
}
