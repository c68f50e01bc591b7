/*
 * Provides a stepper step that collects and checks the user's phone number. A spinner built with
 * CountryCodeAdapter picks a dial code, and the text field inserts dashes while the user types. On
 * Next, the input is parsed with libphonenumber for the region matching the spinner's position. A
 * valid number is stored on the session User as E.164 digits without the plus, and the keyboard is
 * hidden. When the view is created, the session's stored phone fills in both the spinner and the
 * field.
 */
package app.chat;

import androidx.appcompat.app.AlertDialog;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.melvarex.dev.R;

import ivb.com.materialstepper.stepperFragment;

import java.security.Security;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class PhoneNumberFragment extends stepperFragment {

    @SuppressWarnings("unused")
    private final int mode = 1;

    private EditText phoneInput;
    private Spinner countrySpinner;
    private User profile = null;
    private String phone = "";
    /**
     * dialCodes, flagIds and regionCodes are parallel arrays indexed by spinner position. They
     * must keep the same length and order.
     */
    String[] dialCodes = {"+90", "+1"};
    int[] flagIds = {R.drawable.flag_turkey, R.drawable.flag_united_states_of_america};
    String[] regionCodes = {"TR", "US"};

    /**
     * Holds the field's last character from just before each edit, so onTextChanged can tell when
     * a dash was just removed.
     */
    String lastChar=" ";


    @Override
    public boolean onNextButtonHandler() {
        String userInput = phoneInput.getText().toString();
        Log.d("PhoneNumberFragment", "PHONE: "+userInput);

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            // The region code applies only when the input has no leading +. Dashes from the text
            // watcher are accepted by parse.
            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(userInput, regionCodes[countrySpinner.getSelectedItemPosition()]);
            boolean isValid = phoneUtil.isValidNumber(numberProto);
            if (!isValid) {
                showInvalidNumberDialog();
                return false;
            } else {
                // E.164 output such as "+905321234567" loses its leading plus and becomes
                // "905321234567".
                final String number = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164).substring(1);
                profile.setPhone(number);
                Log.d("PhoneNumberFragment", "final NUMBER: "+number);
                if(this.getActivity() !=null){
                    InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    View view = this.getActivity().getCurrentFocus();
                    if (view != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
                return true;
            }
        } catch(NumberParseException e) {
           Log.e("PhoneNumberFragment", "Number Parse Exception: "+e.getMessage());
            showInvalidNumberDialog();
            return false;
        }
    }

    private void showInvalidNumberDialog() {
        new AlertDialog.Builder(this.getActivity())
                .setTitle("Uyarı")
                .setMessage("Telefon numarası geçerli değil")
                .setPositiveButton("TAMAM", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session user is read in onCreate so that it is ready when onViewCreated reads its
        // phone.
        profile = ServiceLocator.getInstance().getSession();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The provider named "SC" is removed only when the release string is exactly "5.0". Point
        // releases such as "5.0.1" do not match.
        if(android.os.Build.VERSION.RELEASE.equals("5.0")) {
            Security.removeProvider("SC");
        }
       return inflater.inflate(R.layout.fragment_step_phone_number, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(this.profile!=null)
        this.phone=this.profile.getPhone();
        phoneInput = (EditText) view.findViewById(R.id.profile_activity_phone_text);
        countrySpinner = (Spinner) view.findViewById(R.id.country_spinner);
        CountryCodeAdapter spinnerAdapter = new CountryCodeAdapter(getActivity(), flagIds, dialCodes);
        countrySpinner.setAdapter(spinnerAdapter);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Fields of length 0 or 1 leave lastChar at its earlier value.
                int len=phoneInput.getText().toString().length();
                if(len>1){
                    lastChar=phoneInput.getText().toString().substring(len-1);
                }

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                int len=phoneInput.getText().toString().length();
                Log.d("LENGTH",""+len);
                // Example: typing "532" makes the length 3, so a dash is appended. The append
                // itself fires the watcher again at length 4, which adds nothing. Deleting from
                // "532-" back to "532" does not add the dash again, because lastChar was "-".
                if(!lastChar.equals("-") && (len==3 || len==7) )
                    phoneInput.append("-");
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        fillFromProfile();
    }


    private void fillFromProfile() {

        String initialPhone = "";
        String initialNationalPrefix = "";

        // Only stored phones longer than 10 digits are used. For "905321234567", the last ten
        // digits become "532-123-4567" and the prefix "+90" selects spinner index 0. Shorter
        // phones leave the field empty and the spinner at its default.
        if (this.phone.length() > 10){
            initialPhone = this.phone.substring(this.phone.length()-10);
            initialPhone = initialPhone.substring(0,3) + "-"+initialPhone.substring(3,6)+"-"+initialPhone.substring(6,10);
            initialNationalPrefix = "+" + this.phone.substring(0,this.phone.length()-10);
        }

        for (int i = 0; i < dialCodes.length; i++) {
            if(dialCodes[i].equals(initialNationalPrefix)){
                countrySpinner.setSelection(i);
            }
        }

        // setText runs the text watcher, but the prefilled length of 12 adds no dash.
        phoneInput.setText(initialPhone);

    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
