/*
 * Normalizes a user-entered phone number with libphonenumber. On any failure it shows a warning
 * dialog and returns null, so callers only need a null check.
 */
package app.chat;

import androidx.appcompat.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class PhoneNumberParser {
    private static final String TAG = "X.gmb";

    public static String formatPhoneNumber(Context context, String phoneNumberRaw, String countryCode) {
        // Null, empty and whitespace-only input are rejected before parsing.
        if (!StringUtils.isNotEmpty(phoneNumberRaw)) {
            showInvalidPhoneDialog(context);
            return null;
        }

        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        try {
            // countryCode serves as the default region for numbers written without a leading plus
            // sign.
            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(phoneNumberRaw, countryCode);
            if (phoneNumberUtil.isValidNumber(phoneNumber)) {
                String formattedPhoneNumber = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                // E.164 output starts with "+", so dropping the first character leaves the country
                // code and number as digits; for example, "+15551234567" gives "15551234567".
                return formattedPhoneNumber.substring(1);
            } else {
                showInvalidPhoneDialog(context);
                return null;
            }
        } catch (NumberParseException e) {
            showInvalidPhoneDialog(context);
            return null;
        }
    }

    private static void showInvalidPhoneDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("Uyarı")
                .setMessage("Telefon numarası geçerli değil")
                .setPositiveButton("TAMAM", (dialog, which) -> Log.e(TAG, "Tamam clicked"));
        // The OK button only logs, and the dialog closes itself.
        builder.show();
    }
}
