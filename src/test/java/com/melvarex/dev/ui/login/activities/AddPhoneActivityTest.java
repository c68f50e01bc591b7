/*
 * Tests the phone step after sign-up, starting from a fresh database. The splash screen is
 * expected to route to AddPhoneActivity, where entering a number and confirming it opens the SMS
 * code dialog. A wrong code must leave the screen open, and the server's code must finish it, mark
 * the phone verified and store the full number.
 */
package com.melvarex.dev.ui.login.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.melvarex.dev.R;
import com.melvarex.dev.SplashActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.chat.Preferences;
import app.chat.Screen;

/** After sign-up the phone number is added and verified with the code sent by SMS. */
@RunWith(RobolectricTestRunner.class)
public class AddPhoneActivityTest {

    @Before
    public void cleanDatabase() throws Exception {
        // Runs before every test so that accounts from earlier tests cannot change where the
        // splash screen routes.
        LoginSteps.resetDatabase();
    }

    @Test
    public void phoneIsVerifiedWithTheSmsCode() throws Exception {
        String email = "phone.ayse@example.com";
        LoginSteps.signIn(email);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Screen.idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(AddPhoneActivity.class.getName(), next.getComponent().getClassName());

        // The intent the splash screen started is reused, so any extras it carries reach the phone
        // screen.
        AddPhoneActivity addPhone = Robolectric.buildActivity(AddPhoneActivity.class, next).setup().get();
        ((EditText) addPhone.findViewById(R.id.add_phone_input)).setText("5321234567");
        addPhone.findViewById(R.id.add_phone_btn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();

        // The code dialog is the DialogFragment tagged with the activity's name.
        Dialog sms = ((DialogFragment) addPhone.getSupportFragmentManager().findFragmentByTag("AddPhoneActivity")).getDialog();
        EditText code = sms.findViewById(R.id.sms_verification_otp_input);
        String sent = Screen.server().state().lastSmsCode(email);
        // Picks a value sure to differ from the real code: if "000000" was sent it types "111111",
        // and otherwise it types "000000".
        code.setText(sent.equals("000000") ? "111111" : "000000");
        // Typing alone triggers the check, since no button is clicked; idle lets that check
        // finish.
        Screen.idle();
        assertEquals("SMS kodu hatalıdır", ShadowToast.getTextOfLatestToast());
        assertFalse(addPhone.isFinishing());

        code.setText(sent);
        Screen.idle();
        assertTrue(addPhone.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(addPhone).getResultCode());
        assertEquals("1", Preferences.getStringPref(RuntimeEnvironment.getApplication(), "isSmsVerified"));
        JSONObject user = Screen.server().state().user(email);
        // The local number 5321234567 is stored with the prefix 90, giving 905321234567.
        assertEquals("905321234567", user.getString("phone"));
        assertTrue(user.getBoolean("phone_verified"));
    }
}
