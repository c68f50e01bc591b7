/*
 * Bottom sheet for renaming a group. It fills its text field from the "groupName" argument,
 * rejects an empty entry with a toast, and otherwise passes the text to the host's
 * GroupNameListener and closes. onCreateView binds the views first because setupViews reads those
 * fields. bindViews registers the field with InputSheet so that the base class can focus it once
 * the view exists.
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

public class GroupNameSheet extends InputSheet
{

    private EmojiEditText nameInput;
    private TextView saveButton;
    private TextView cancelButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_bottom_sheet_group_name, container, true);
        bindViews(v);
        setupViews();
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return v;
    }

    private void setupViews()
    {
        // Arguments must be set before the sheet is shown, or getArguments() returns null here.
        String g = getArguments().getString("groupName");
        nameInput.setText(g);

        saveButton.setOnClickListener((View view) ->
        {
           // Only the empty string is refused; a name made only of spaces is passed on unchanged.
           if(nameInput.getText() == null || nameInput.getText().toString().equals(""))
           {
               Toast.makeText(getContext(), "Boş bir ad girilemez", Toast.LENGTH_SHORT).show();
           }
           else
           {
               getListener().updateGroupName(nameInput.getText().toString());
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

        nameInput = v.findViewById(R.id.bottom_sheet_screen_name);
        setInput(nameInput);
    }
}
