/*
 * Checks that scanning a code in the JNet screen signs the web session in: the screen starts the
 * scanner, and the scan result it receives updates both the server's user record and the screen's
 * status text.
 */
package com.melvarex.dev.ui.jnet;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import app.chat.Screen;
import com.melvarex.dev.ui.chat_groups.activities.GroupJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The QR code read by the scanner signs the web client in (jnet_login), and both rows turn active. */
@RunWith(RobolectricTestRunner.class)
public class JNetLoginTest {

    @Test
    public void scannedCodeOpensTheJNetSession() throws Exception {
        // The user is registered with an empty public key, and the test then signs in through the
        // shared helper in GroupJobsTest.
        Screen.server().state().addUser("ayse.j@example.com", "tok-j", "Ayşe", "905552220001", "");
        GroupJobsTest.signIn(RuntimeEnvironment.getApplication(), "ayse.j@example.com", "tok-j");

        JNetActivity screen = Robolectric.buildActivity(JNetActivity.class).setup().get();
        assertTrue(Screen.describe(screen).contains("#sub_title_1 \"Aktif değil\""));
        screen.findViewById(com.melvarex.dev.R.id.sign_in).performClick();
        // The sign-in click must start the QR scanner; Robolectric records the intent instead of
        // launching it.
        Intent scan = org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity();
        assertTrue(scan.getComponent().getClassName().endsWith("QRCodeScannerActivity"));

        // The scanner's answer is delivered by calling onActivityResult directly with a scanned
        // value in the SCAN_RESULT extra.
        screen.onActivityResult(1000, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "web-session-7"));
        Screen.idle();

        // The server flags the user as online on the web, and the status row switches from the
        // inactive text to the active one.
        assertTrue(Screen.server().state().user("ayse.j@example.com").getBoolean("internet"));
        assertTrue(Screen.describe(screen).contains("#sub_title_1 \"Aktif\""));
    }
}
