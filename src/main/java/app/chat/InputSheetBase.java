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
 * Base for profile sheets. The attaching context must implement ProfileEditListener.
 */
public abstract class InputSheetBase extends esp
{
    public EditText input;

    private ProfileEditListener listener;

    @Override
    public Dialog a(Bundle savedInstanceState) {
        eso dialog = new eso(v(), R.style.BottomSheetDialogTheme);
        return dialog;
    }

    @Override
    public void a(Context context) {
        super.a(context);
        // Throws ClassCastException on attach if the context does not implement the interface.
        listener = (ProfileEditListener) context;
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        focusAndShowKeyboard();
    }

    /**
     * Does nothing until a subclass has called setInput. Otherwise it puts the cursor after the
     * last character, e.g. "abc" gives position 3.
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

    public ProfileEditListener getListener()
    {
        return listener;
    }
}
