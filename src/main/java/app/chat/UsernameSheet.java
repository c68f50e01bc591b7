/*
 * Bottom sheet for changing the profile username. It preloads the "username" argument, turns away
 * an empty entry with a toast, and otherwise sends the text to updateUsername on the host's
 * ProfileEditListener before closing. bindViews runs before setupViews because setupViews uses the
 * bound fields, and it registers the field with InputSheetBase for focus.
 */
package app.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.vanniktech.emoji.EmojiEditText;
import com.melvarex.dev.R;

public class UsernameSheet extends InputSheetBase
{
    private EmojiEditText usernameInput;

    private TextView saveButton;
    private TextView cancelButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_bottom_sheet_screen_name, container, true);
        bindViews(v);
        setupViews();
        requireDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return v;
    }

    private void setupViews()
    {
        // A missing "username" key gives null, which setText shows as an empty field.
        String g = requireArguments().getString("username");
        usernameInput.setText(g);

        saveButton.setOnClickListener((View view) ->
        {
            // Cancel and a successful save both close the sheet; an empty name keeps it open.
            if(usernameInput.getText() == null || usernameInput.getText().toString().equals(""))
            {
                Toast.makeText(getContext(), "Boş bir ad girilemez", Toast.LENGTH_SHORT).show();
            }
            else
            {
                getListener().updateUsername(usernameInput.getText().toString());
                dismiss();
            }
        });
        cancelButton.setOnClickListener((View view) ->
        {
            dismiss();
        });
    }

    private void bindViews(View v)
    {
        saveButton = v.findViewById(R.id.bottom_sheet_button_save);
        cancelButton = v.findViewById(R.id.bottom_sheet_button_cancel);

        usernameInput = v.findViewById(R.id.bottom_sheet_screen_name);
        setInput(usernameInput);
    }
}
