/*
 * Walks the first-run profile stepper as a user would. stepper() signs a user in, sets and
 * verifies a phone through server posts, and lets the splash route to EditProfileEntryActivity. It
 * then fills name and status and taps Next. The tests drive the remaining steps by button text.
 * One test picks a gallery image, crops it and checks the server record and local profile row. The
 * other installs FakeContacts, agrees to sync and checks the matched server user is stored as a
 * contact.
 */
package com.melvarex.dev.ui.login.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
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

/** The first-run stepper creates the profile: name and status, a cropped picture, contact sync when agreed to. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileEntryActivityTest {

    @Before
    public void cleanDatabase() throws Exception {
        LoginSteps.resetDatabase();
    }

    /**
     * Depth-first search for a Button whose text equals the label, starting with view itself. It
     * returns the first match in child order, or null. The instanceof check in the loop condition
     * ends the loop at once for views that are not groups. contentEquals compares against the
     * CharSequence text, so a text that is not a String still matches. Callers click the result
     * directly, so a label that is not found fails the test with a NullPointerException.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** A signed-in user with a verified phone is sent by the splash to the stepper, and passes its first step. */
    private static EditProfileEntryActivity stepper(String email) throws Exception {
        // signIn leaves a restored session. Its getFirstName and getLastName values are what the
        // phone posts send as clientid and token.
        LoginSteps.signIn(email);
        LoginSteps.post("phone_set", "eposta", email, "clientid", ServiceLocator.getInstance().getSession().getFirstName(),
                "token", ServiceLocator.getInstance().getSession().getLastName(), "phone", "905321234567");
        // The code read from the server state is the one phone_set just produced, so this post
        // must follow it.
        LoginSteps.post("sms_verification_code", "eposta", email, "clientid", ServiceLocator.getInstance().getSession().getFirstName(),
                "token", ServiceLocator.getInstance().getSession().getLastName(), "phone", "905321234567",
                "smscode", Screen.server().state().lastSmsCode(email));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Screen.idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(EditProfileEntryActivity.class.getName(), next.getComponent().getClassName());

        // The stepper is built from the splash's own intent, so any extras the splash adds reach
        // it.
        EditProfileEntryActivity stepper = Robolectric.buildActivity(EditProfileEntryActivity.class, next).setup().get();
        ((EditText) stepper.findViewById(R.id.profile_activity_screen_name_text)).setText("Ayşe");
        ((EditText) stepper.findViewById(R.id.profile_activity_status_text)).setText("Merhaba");
        // Buttons are looked up under the content root by label, because the stepper's bottom
        // button reads Next on early steps and Finish on the last.
        button(stepper.findViewById(android.R.id.content), "Next").performClick();
        return stepper;
    }

    @Test
    public void stepperCreatesTheProfile() throws Exception {
        String email = "profile.ayse@example.com";
        Application app = RuntimeEnvironment.getApplication();
        // Storage, media-image and camera permissions are granted in advance so the picture step
        // does not stop at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        EditProfileEntryActivity stepper = stepper(email);
        View root = stepper.findViewById(android.R.id.content);

        // picture: gallery → 1:1 crop → compressed
        File picked = new File(app.getCacheDir(), "picked.png");
        // An 800x500 image is not square, so the 1:1 crop has to change it.
        Bitmap bitmap = Bitmap.createBitmap(800, 500, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        stepper.findViewById(R.id.profile_activity_floatingActionButton).performClick();
        // Item 1 of the picture dialog's list is the gallery entry, and its click starts the
        // intent read next.
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(options.getChildAt(1), 1, 1);
        Intent gallery = shadowOf(stepper).getNextStartedActivity();
        // The result carries a file URI for the saved PNG, as a gallery would return it. The
        // stepper answers by starting the crop activity.
        shadowOf(stepper).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent cropIntent = shadowOf(stepper).getNextStartedActivity();
        // The cropper runs as a separate activity built from the stepper's intent. Its result code
        // and intent are handed back to the stepper unchanged.
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        button(crop.findViewById(android.R.id.content), "Crop").performClick();
        shadowOf(stepper).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        Screen.idle();
        // Once the crop result is handled, the session holds a non-empty base64 picture.
        assertFalse(ServiceLocator.getInstance().getSession().getProfilePictureBase64().isEmpty());
        button(root, "Next").performClick();

        // This test clicks senkronizeetme on the last step, while the sync test clicks
        // senkronizeet.
        stepper.findViewById(R.id.senkronizeetme).performClick();
        button(root, "Finish").performClick();
        Screen.idle();

        // Finishing returns RESULT_OK. The server's user record must then carry the typed name and
        // status, a photo and a non-empty public field.
        assertTrue(stepper.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(stepper).getResultCode());
        JSONObject user = Screen.server().state().user(email);
        assertEquals("Ayşe", user.getString("screen_name"));
        assertEquals("Merhaba", user.getString("status"));
        assertFalse(user.getString("photo").isEmpty());
        assertFalse(user.getString("public").isEmpty());
        User session = ServiceLocator.getInstance().getSession();
        // The profile row is read with the session password as key and must hold the phone
        // verified in stepper().
        SQLiteDatabase db = ChatDatabase.getInstance(app).getWritableDatabase(session.getPassword());
        User profile = ChatDatabase.getInstance(app).findUserProfile(db);
        assertEquals("905321234567", profile.getPhone());
        assertEquals("Ayşe", profile.getScreenName());
    }

    /** The device's contacts, as the contacts provider gives them: one contact with one number. */
    public static class FakeContacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Every query returns the same single row, whatever its URI, projection or selection.
            // The columns cover display name, number, id and the has-number flag.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            // The number has a leading zero and spaces, unlike the server user's number, so the
            // match asserted later depends on the app normalising it. HAS_PHONE_NUMBER is 1.
            cursor.addRow(new Object[]{"Mehmet Bey", "0555 111 22 33", "1", 1});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Only query returns data. This and the remaining overrides return null or 0.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Agreeing to sync sends the contacts' numbers (phones_sync); the users the server finds are kept as contacts. */
    @Test
    public void agreeingToSyncKeepsTheContactsTheServerFinds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registered under ContactsContract.AUTHORITY, so contact queries in this test reach
        // FakeContacts.
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // This server user's number is the FakeContacts row's number in normalised form, so
        // phones_sync has one match.
        Screen.server().state().addUser("sync.mehmet@example.com", "token", "Mehmet", "905551112233", "key");
        EditProfileEntryActivity stepper = stepper("sync.ayse@example.com");
        View root = stepper.findViewById(android.R.id.content);
        // The picture step is passed with Next and no picture.
        button(root, "Next").performClick();
        // senkronizeet is the sync choice. Finish then runs the sync, and the idle lets it
        // complete.
        stepper.findViewById(R.id.senkronizeet).performClick();
        button(root, "Finish").performClick();
        Screen.idle();

        assertTrue(stepper.isFinishing());
        SQLiteDatabase db = ChatDatabase.getInstance(app).getWritableDatabase(ServiceLocator.getInstance().getSession().getPassword());
        // The stored contact joins both sources: eposta comes from the server user, contact_name
        // from the device's row.
        try (Cursor contact = db.rawQuery("SELECT eposta, contact_name FROM contacts WHERE phone = ?", new String[]{"905551112233"})) {
            assertTrue(contact.moveToFirst());
            assertEquals("sync.mehmet@example.com", contact.getString(0));
            assertEquals("Mehmet Bey", contact.getString(1));
        }
    }
}
