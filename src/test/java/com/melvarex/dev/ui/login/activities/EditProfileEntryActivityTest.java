package com.melvarex.dev.ui.login.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.melvarex.dev.R;
import com.melvarex.dev.SplashActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import app.chat.ChatDatabase;
import app.chat.Screen;
import app.chat.ServiceLocator;
import app.chat.User;

/** J5: the first-run stepper creates the profile: name and status, a cropped picture, no contact sync. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileEntryActivityTest {

    @Before
    public void cleanDatabase() throws Exception {
        LoginSteps.resetDatabase();
    }

    private static Button button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void stepperCreatesTheProfile() throws Exception {
        String email = "profile.ayse@example.com";
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        LoginSteps.signIn(email);
        LoginSteps.post("phone_set", "eposta", email, "clientid", ServiceLocator.getInstance().getSession().getFirstName(),
                "token", ServiceLocator.getInstance().getSession().getLastName(), "phone", "905321234567");
        LoginSteps.post("sms_verification_code", "eposta", email, "clientid", ServiceLocator.getInstance().getSession().getFirstName(),
                "token", ServiceLocator.getInstance().getSession().getLastName(), "phone", "905321234567",
                "smscode", Screen.server().state().lastSmsCode(email));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Screen.idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(EditProfileEntryActivity.class.getName(), next.getComponent().getClassName());

        EditProfileEntryActivity stepper = Robolectric.buildActivity(EditProfileEntryActivity.class, next).setup().get();
        View root = stepper.findViewById(android.R.id.content);
        ((EditText) stepper.findViewById(R.id.profile_activity_screen_name_text)).setText("Ayşe");
        ((EditText) stepper.findViewById(R.id.profile_activity_status_text)).setText("Merhaba");
        button(root, "Next").performClick();

        // picture: gallery → 1:1 crop → compressed
        File picked = new File(app.getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(800, 500, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        stepper.findViewById(R.id.profile_activity_floatingActionButton).performClick();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(options.getChildAt(1), 1, 1);
        Intent gallery = shadowOf(stepper).getNextStartedActivity();
        shadowOf(stepper).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent cropIntent = shadowOf(stepper).getNextStartedActivity();
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        button(crop.findViewById(android.R.id.content), "Crop").performClick();
        shadowOf(stepper).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        Screen.idle();
        assertFalse(ServiceLocator.getInstance().getSession().getProfilePictureBase64().isEmpty());
        button(root, "Next").performClick();

        stepper.findViewById(R.id.senkronizeetme).performClick();
        button(root, "Finish").performClick();
        Screen.idle();

        assertTrue(stepper.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(stepper).getResultCode());
        JSONObject user = Screen.server().state().user(email);
        assertEquals("Ayşe", user.getString("screen_name"));
        assertEquals("Merhaba", user.getString("status"));
        assertFalse(user.getString("photo").isEmpty());
        assertFalse(user.getString("public").isEmpty());
        User session = ServiceLocator.getInstance().getSession();
        SQLiteDatabase db = ChatDatabase.getInstance(app).getWritableDatabase(session.getPassword());
        User profile = ChatDatabase.getInstance(app).findUserProfile(db);
        assertEquals("905321234567", profile.getPhone());
        assertEquals("Ayşe", profile.getScreenName());
    }
}
