package app.chat;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.melvarex.dev.R;

import X.eso;
import X.esp;

/**
 * Same flow as InputSheetBase, but the attaching context must implement GroupNameListener.
 */
public class InputSheet extends esp {
    public EditText input;

    private GroupNameListener listener;

    @Override
    public Dialog a(Bundle savedInstanceState) {
        eso dialog = new eso(v(), R.style.BottomSheetDialogTheme);
        return dialog;
    }

    @Override
    public void a(Context context) {
        super.a(context);
        // Throws ClassCastException on attach if the context does not implement the interface.
        listener = (GroupNameListener) context;
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        focusAndShowKeyboard();
    }

    /**
     * Does nothing while input is null. Otherwise the cursor goes after the last character.
     */
    private void focusAndShowKeyboard() {
        if (input != null) {
            input.requestFocus();
            if (input.getText() != null) {
                input.setSelection(input.getText().toString().length());
            }
            if(w() != null) {
                ((InputMethodManager) w().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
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
