/*
 * Bottom sheet for editing the profile status. It shows the current "status" argument, rejects
 * empty text with a toast, and otherwise hands the text to updateStatus on the host's
 * ProfileEditListener and closes. It inflates without attaching to the container, leaving the
 * dialog fragment to add the returned view.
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

public class StatusSheet extends InputSheetBase
{
    private EmojiEditText statusInput;
    private TextView saveButton;
    private TextView cancelButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_bottom_sheet_status, container, false);
        bindViews(v);
        setupViews();
        requireDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return v;
    }

    private void setupViews()
    {
        // requireArguments throws IllegalStateException if the sheet was shown without arguments.
        String g = requireArguments().getString("status");
        statusInput.setText(g);
        // Puts the cursor after the loaded status; InputSheetBase repeats this when it focuses the
        // field.
        statusInput.setSelection(statusInput.getText().length());

        saveButton.setOnClickListener((View view) ->
        {
            // Only an empty string is refused; status text made only of whitespace is saved as is.
            if(statusInput.getText() == null || statusInput.getText().toString().equals(""))
            {
                Toast.makeText(getContext(), "Boş bir durum girilemez", Toast.LENGTH_SHORT).show();
            }
            else
            {
                getListener().updateStatus(statusInput.getText().toString());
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

        statusInput = v.findViewById(R.id.bottom_sheet_status);
        setInput(statusInput);
    }
}
