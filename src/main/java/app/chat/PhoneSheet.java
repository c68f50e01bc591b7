/*
 * Bottom sheet for editing the profile phone number with a country-code picker. The picker is
 * linked to the number field and preloaded from the "phone" argument. On save, the typed number
 * and the chosen country code go to PhoneNumberParser. A formatted result is confirmed in an alert
 * before it is passed to the host's updatePhone. The views must be bound before setupViews runs,
 * because it uses every field.
 */
package app.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import com.melvarex.dev.R;

public class PhoneSheet extends InputSheetBase
{
    private EditText phoneInput;
    private CountryCodePicker countryPicker;

    private TextView saveButton;
    private TextView cancelButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_bottom_sheet_phone, container, true);
        bindViews(v);
        setupViews();
        requireDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return v;
    }

    private void setupViews()
    {
        // link the picker to the number field
        countryPicker.registerPhoneNumberTextView(phoneInput);
        String s = requireArguments().getString("phone");
        countryPicker.setFullNumber(s);

        saveButton.setOnClickListener((View view) ->
        {
            String number = phoneInput.getText().toString();
            String code = countryPicker.getSelectedCountryNameCode();
            // If the formatter returns null, the click has no visible effect and the sheet stays
            // open.
            String finalNumber = PhoneNumberParser.formatPhoneNumber(getContext(), number, code);

            if(finalNumber != null)
            {
                // The formatted number is inserted into the sms_verification_phone_check string to
                // make the confirmation text.
                String m = getString(R.string.sms_verification_phone_check, new Object[]{finalNumber});
                // Only the positive button reports the number and closes the sheet; the negative
                // one closes just the alert, so the number can still be edited.
                new AlertDialog.Builder(getContext())
                        .setMessage(m)
                        .setNegativeButton("Düzenle", (DialogInterface dialog, int which) -> {})
                        .setPositiveButton("Tamam", (DialogInterface dialog, int which) ->
                        {
                            getListener().updatePhone(finalNumber);
                            dismiss();
                        })
                        .show();
            }
        });

        cancelButton.setOnClickListener((View view) ->
        {
            dismiss();
        });
    }

    private void bindViews(View v)
    {
        countryPicker = v.findViewById(R.id.add_phone_country);
        // Sizes the picker's inner click area to the ccp_height dimension, with its width wrapping
        // the content.
        int size = getResources().getDimensionPixelSize(R.dimen.ccp_height);
        RelativeLayout clickConsumer = countryPicker.findViewById(R.id.click_consumer_rly);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, size);
        clickConsumer.setLayoutParams(params);

        phoneInput = v.findViewById(R.id.add_phone_input);

        saveButton = v.findViewById(R.id.bottom_sheet_button_save);
        cancelButton = v.findViewById(R.id.bottom_sheet_button_cancel);

        // Registers the number field so that InputSheetBase focuses it and shows the keyboard
        // after the view is created.
        setInput(phoneInput);
    }
}
