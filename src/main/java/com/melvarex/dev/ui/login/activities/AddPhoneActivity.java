/*
 * Lets the user enter a phone number with a country picker, confirm the formatted number, and
 * start SMS verification through ChatManager. onCreate reads an optional User from the intent.
 * initViews then binds and sizes the views before setupPhoneInput wires the picker, keyboard and
 * submit button, and that order must hold. The picker's current country code is tracked in
 * selectedCountryCode and joined to the typed digits on submit. The formatted result is shown in a
 * confirmation dialog, and only its positive button sends the request, whose callbacks hide the
 * progress bar and pick between the SMS dialog and a toast.
 */
package com.melvarex.dev.ui.login.activities;

import app.chat.ChatManager;
import app.chat.PhoneNumberParser;
import app.chat.Preferences;
import app.chat.SmsVerificationDialog;
import app.chat.User;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import com.melvarex.dev.R;

public class AddPhoneActivity extends AppCompatActivity {

    /**
     * Null when the intent has no "user" extra, in which case the input starts empty.
     */
    private User user;
    ProgressBar progressBar;
    private EditText phoneInput;
    private CountryCodePicker countryCodePicker;
    private Button submitButton;
    /**
     * Holds the stored number when prefilling, then on each submit the country code plus the typed
     * digits.
     */
    private String phoneNumber = "";
    /**
     * Starts as the picker's default code and is replaced by the listener on each country change;
     * it is the prefix used on submit.
     */
    private String selectedCountryCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_phone);
        // getSerializableExtra gives null when the extra is absent; setupPhoneInput checks for
        // that before prefilling.
        user = (User) getIntent().getSerializableExtra("user");

        // initViews must run first, because setupPhoneInput dereferences the picker, input and
        // button fields it assigns.
        initViews();
        setupPhoneInput();
    }

    private void setupPhoneInput() {
        // Binds the number input field to the country code picker
        countryCodePicker.registerPhoneNumberTextView(phoneInput);
        selectedCountryCode = countryCodePicker.getDefaultCountryCode();
        countryCodePicker.setOnCountryChangeListener(countryChangeEvent -> selectedCountryCode = countryChangeEvent.getCountryCode());

        if (user != null) {
            phoneNumber = user.getPhone();
            // Any exception from loading the stored number into the picker is only logged, so a
            // bad stored value never stops the screen from opening.
            try {
                countryCodePicker.setFullNumber(phoneNumber);
            } catch (Exception e) {
                Log.e("AddPhoneActivity", "countryCodePicker setFullNumber: " + e.getMessage());
            }
        }

        phoneInput.requestFocus();
        if (phoneInput.getText() != null) {
            // Moves the cursor after any prefilled digits.
            phoneInput.setSelection(phoneInput.getText().toString().length());
        }

        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT only hints that the keyboard is wanted; the system may not show it.
        imm.showSoftInput(phoneInput, InputMethodManager.SHOW_IMPLICIT);

        submitButton.setOnClickListener(v -> {
            // Plain concatenation: with a selected code of 90 and typed digits 5551234567 the
            // string is 905551234567.
            phoneNumber = selectedCountryCode + phoneInput.getText().toString();
            // Feeding the joined number back into the picker lets it resolve the country, whose
            // name code is then passed to the formatter as the region.
            countryCodePicker.setFullNumber(phoneNumber);
            String countryCode = countryCodePicker.getSelectedCountryNameCode();
            String fullNumber = PhoneNumberParser.formatPhoneNumber(this, phoneNumber, countryCode);

            // A null from the formatter ends the click silently, with no dialog and no message.
            if (fullNumber != null) {
                String phoneNumberCheck = getString(R.string.sms_verification_phone_check, fullNumber);
                // The user must confirm the formatted number; the negative button only dismisses,
                // leaving the typed digits in place for editing.
                new AlertDialog.Builder(this)
                        .setMessage(phoneNumberCheck)
                        .setNegativeButton("Düzenle", (dialog, which) -> {}) // Hiçbir işlem yapma
                        .setPositiveButton("Tamam", (dialog, which) -> {
                            progressBar.setVisibility(View.VISIBLE);

                            // Every callback below hides the progress bar first, so each outcome
                            // ends the spinner shown just before the request.
                            ChatManager.getInstance().setPhone(fullNumber, new ChatManager.PhoneCallback() {
                        @Override
                        public void onSuccess(String verificationId, String phoneNumber) {
                            progressBar.setVisibility(View.GONE);
                            // This call passes false and a listener; onRetryLater passes true and
                            // no listener.
                            SmsVerificationDialog.showSmsDialog(getSupportFragmentManager(), "AddPhoneActivity",
                                    fullNumber, verificationId, false, new SmsVerificationDialog.SmsVerifiedListener() {
                                        @Override
                                        public void onVerified(String smsVerificationId) {
                                            // The only record of success kept here is the string
                                            // pref "1"; the activity itself stays open.
                                            Preferences.saveStringPref(AddPhoneActivity.this, "isSmsVerified","1");
                                        }

                                        @Override
                                        public int describeContents() {
                                            return 0;
                                        }

                                        // Writes nothing, so a parceled copy of this listener
                                        // carries no state.
                                        @Override
                                        public void writeToParcel(Parcel dest, int flags) {
                                        }
                                    });
                        }

                        @Override
                        public void onRetryLater(String verificationId, String errorMessage) {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(AddPhoneActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                            // The error is shown, and the SMS dialog still opens with the returned
                            // verificationId.
                            SmsVerificationDialog.showSmsDialog(getSupportFragmentManager(), "AddPhoneActivity",
                                    fullNumber, verificationId, true, null);
                        }

                        @Override
                        public void onLimitReached(String e) {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(AddPhoneActivity.this, e, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onBlocked(String errorMessage) {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(AddPhoneActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onError(Exception e) {
                            // Only the spinner is hidden; the user gets no message in this case.
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                })
                        .show();
            }
        });
    }

    private void initViews() {
        progressBar = findViewById(R.id.progress_bar_sms_verify);

        countryCodePicker = findViewById(R.id.add_phone_country);
        int ccpHeight = getResources().getDimensionPixelSize(R.dimen.ccp_height);
        RelativeLayout relativeLayout = countryCodePicker.findViewById(R.id.click_consumer_rly);
        // Gives the picker's inner click area a wrap-content width and the ccp_height dimension as
        // its height.
        relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ccpHeight));
        phoneInput = findViewById(R.id.add_phone_input);
        submitButton = findViewById(R.id.add_phone_btn);
    }
}
