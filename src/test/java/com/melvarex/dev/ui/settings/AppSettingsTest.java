/*
 * Each test registers a user on the test server, signs in through GroupJobsTest.signIn, builds the
 * settings activity and idles before reading its described view tree. One test checks that the
 * JNet row is present and that clicking it starts JNetActivity. The other opens the font-size
 * dialog, picks its third entry, and checks that the font row's text changes.
 */
package com.melvarex.dev.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.chat.Screen;

import com.melvarex.dev.R;
import com.melvarex.dev.ui.chat_groups.activities.GroupJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** Settings: the JNet row appears once the server answers jnet_user and opens the JNet screen; a chosen font size shows on its row. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Test
    public void jnetRowAppearsAndOpensJNet() throws Exception {
        Screen.server().state().addUser("ayse.s@example.com", "tok-s", "Ayşe", "905557770001", "");
        GroupJobsTest.signIn(RuntimeEnvironment.getApplication(), "ayse.s@example.com", "tok-s");
        AppSettingsActivity screen = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        // Idling lets the jnet_user answer arrive before the description is searched. The
        // description names views as #id, so the row is looked for by that text.
        Screen.idle();

        assertTrue(Screen.describe(screen).contains("#settings_jnet_layout"));
        screen.findViewById(R.id.settings_jnet_layout).performClick();
        // The started intent is read from the settings activity's shadow, and only its component
        // class is compared.
        Intent opened = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(com.melvarex.dev.ui.jnet.JNetActivity.class.getName(), opened.getComponent().getClassName());
    }

    /** Choosing a font size in its dialog: the row shows the new size. */
    @Test
    public void fontSizeRowShowsTheChosenSize() throws Exception {
        // A separate user and token keep this test's server state apart from the JNet test's.
        Screen.server().state().addUser("ayse.f@example.com", "tok-f", "Ayşe", "905557770002", "");
        GroupJobsTest.signIn(RuntimeEnvironment.getApplication(), "ayse.f@example.com", "tok-f");
        AppSettingsActivity screen = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        Screen.idle();
        // The starting text is checked first, so the later check sees a real change and not the
        // initial value.
        assertTrue(Screen.describe(screen).contains("#settings_font_text \"Küçük\""));

        screen.findViewById(R.id.settings_font_layout).performClick();
        ListView sizes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position and id 2 pick the third size. getChildAt(2) needs the dialog's list to have at
        // least three rows laid out.
        sizes.performItemClick(sizes.getChildAt(2), 2, 2);
        Screen.idle();
        assertTrue(Screen.describe(screen).contains("#settings_font_text \"Büyük\""));
    }
}
