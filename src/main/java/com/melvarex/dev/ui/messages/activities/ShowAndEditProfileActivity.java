/*
 * Lets the logged-in user view and edit their profile: picture, screen name, status and phone,
 * with the email shown read-only. On create it opens the encrypted local database with the session
 * password, loads the stored profile row and fills the views from it. New names, statuses and
 * phone numbers arrive through the ProfileEditListener methods. Name and status go to the server
 * through updateField and, only on success, into the local row, the view and userProfile. A new
 * picture goes from camera or gallery through a square crop, compression, scaling to fit 600x600
 * and Base64 encoding before updatePhoto uploads it, while removal uploads an empty string.
 */
package com.melvarex.dev.ui.messages.activities;

import androidx.appcompat.app.AlertDialog;
import app.chat.ChatManager;
import app.chat.User;
import app.chat.ActivityCompatHelper;
import app.chat.GlideUtils;
import app.chat.ImageCompressor;
import app.chat.ImageUtils;
import app.chat.PermissionUtils;
import app.chat.PhoneSheet;
import app.chat.PhotoFileCreator;
import app.chat.ChatDatabase;
import app.chat.ProfileEditListener;
import app.chat.SmsVerificationDialog;
import app.chat.StatusSheet;
import app.chat.UsernameSheet;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.vanniktech.emoji.EmojiTextView;
import com.theartofdev.edmodo.cropper.CropImage;
import androidx.core.content.ContextCompat;
import com.melvarex.dev.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Implements ProfileEditListener, whose updateUsername, updateStatus and updatePhone methods
 * receive the values the user enters.
 */
public class ShowAndEditProfileActivity extends AppCompatActivity implements ProfileEditListener {

    private CircleImageView profileImageView;
    private FloatingActionButton selectImageButton;
    private EmojiTextView screenNameView;
    private EmojiTextView statusView;
    private TextView telephoneView;
    private TextView emailView;
    /**
     * Content URI the camera writes its photo to. It is saved in onSaveInstanceState and restored
     * in onCreate, so the crop step can still find the photo if the activity is recreated while
     * the camera app is in front.
     */
    private Uri cameraImageUri;
    private RelativeLayout imageLayout;
    private RelativeLayout screenNameLayout;
    private RelativeLayout statusLayout;
    private RelativeLayout telephoneLayout;
    private User userProfile;
    /**
     * Last Base64 picture built from a crop result, which is the exact string passed to
     * updatePhoto.
     */
    private String compressedImageBase64;
    /**
     * File produced by the compressor. It is deleted once the uploaded picture has been loaded
     * into the image view, whether that load succeeds or fails.
     */
    private Uri compressedImageUri;
    /**
     * The two activity request codes are matched in onActivityResult. They are constant variables,
     * which lets them serve as case labels.
     */
    private final int requestCodeCamera = 100;
    private final int requestCodeGallery = 101;

    /**
     * Checked as a group by hasPermissions. If any of them is not granted, all of them are
     * requested under requestCodeGalleryPermission.
     */
    String[] galleryPermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    /**
     * The same storage pair as the gallery, plus CAMERA, which is needed before launching the
     * capture intent.
     */
    String[] cameraPermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
    };
    /**
     * Permission request codes matched as case labels in onRequestPermissionsResult.
     */
    private final int requestCodeGalleryPermission = 1;
    private final int requestCodeCameraPermission = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_and_edit_profile);
        // The account from AppManager is needed only for its password, which opens the encrypted
        // database. The field is then replaced by the stored profile row, which gets that password
        // too.
        userProfile = ChatManager.getInstance().getLoggedUser();
        SQLiteDatabase db = ChatDatabase.getInstance(this).getWritableDatabase(userProfile.getPassword());
        userProfile = ChatDatabase.getInstance(this).findUserProfile(db);
        userProfile.setPassword(ChatManager.getInstance().getLoggedUser().getPassword());
        if (savedInstanceState != null) {
            cameraImageUri = savedInstanceState.getParcelable("cameraImageUri");
        }
        // initViews must run before setupClickListeners, which attaches listeners to the views it
        // looks up. It also has to come after userProfile is loaded, because it fills the views
        // from it.
        initViews();
        setupClickListeners();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // May store null when no photo was started. The restore in onCreate reads the same key.
        outState.putParcelable("cameraImageUri", cameraImageUri);
    }

    /**
     * Narrower callback that updateField adapts ChatManager's result to. Failures carry only the
     * exception, so ChatManager's errorMessage does not reach callers.
     */
    public interface ProfileUpdateCallback {
        void onSuccess(@Nullable String successMsg);

        void onFailure(@Nullable Exception e);
    }

    /**
     * Forwards one field to ChatManager.updateProfile. Field names here are server keys such as
     * "profil_screen_name", which differ from the local column names that callers write after
     * success, such as "screen_name".
     */
    private void updateField(String field, String value, ProfileUpdateCallback callback) {
        ChatManager.getInstance().updateProfile(field, value, new ChatManager.ProfileCallback2() {
            @Override
            public void onSuccess(@Nullable String successMsg) {
                callback.onSuccess(successMsg);
            }

            @Override
            public void onError(@Nullable Exception e, @Nullable String errorMessage) {
                callback.onFailure(e);
            }


        });
    }

    /**
     * Both the picture and the floating button open the same photo dialog. Each text row opens its
     * own edit sheet.
     */
    private void setupClickListeners() {
        selectImageButton.setOnClickListener(v -> {
            showPhotoOptions();
        });
        profileImageView.setOnClickListener(v -> {
            showPhotoOptions();
        });

        screenNameLayout.setOnClickListener(v -> {
            showUsernameDialog();
        });
        statusLayout.setOnClickListener(v -> {
            showStatusDialog();
        });
        telephoneLayout.setOnClickListener(v -> {
            showPhoneDialog();
        });

    }

    /**
     * The sheet is seeded with the text currently on screen, not with userProfile, so it shows
     * whatever the last update left in the view. The class name is used as the fragment tag.
     */
    private void showPhoneDialog() {
        Bundle mBundle = new Bundle();
        mBundle.putString("phone", telephoneView.getText().toString());
        PhoneSheet phoneFragment = new PhoneSheet();
        phoneFragment.setArguments(mBundle);
        phoneFragment.show(getSupportFragmentManager(), PhoneSheet.class.getName());
    }

    private void showUsernameDialog() {
        Bundle mBundle = new Bundle();
        mBundle.putString("username", screenNameView.getText().toString());
        UsernameSheet userDialog = new UsernameSheet();
        userDialog.setArguments(mBundle);
        userDialog.show(getSupportFragmentManager(), UsernameSheet.class.getName());
    }

    private void showStatusDialog() {
        Bundle mBundle = new Bundle();
        mBundle.putString("status", statusView.getText().toString());
        StatusSheet userDialog = new StatusSheet();
        userDialog.setArguments(mBundle);
        userDialog.show(getSupportFragmentManager(), StatusSheet.class.getName());
    }

    @Override
    public void updateUsername(@NonNull String username) {
        // ProgressDialog.show already displays an indeterminate dialog. Each callback below
        // dismisses it.
        ProgressDialog progress = ProgressDialog.show(ShowAndEditProfileActivity.this, "", "Güncelleniyor", true);
        progress.show();
        // The server is updated first. The local row, the view and userProfile change only on
        // success, so a failure leaves all three as they were.
        updateField("profil_screen_name", username, new ProfileUpdateCallback() {
            @Override
            public void onSuccess(String successMsg) {
                // The database is reopened with the stored password on each success rather than
                // held open by the activity.
                SQLiteDatabase db = ChatDatabase.getInstance(ShowAndEditProfileActivity.this).getWritableDatabase(userProfile.getPassword());
                ChatDatabase.getInstance(ShowAndEditProfileActivity.this).updateUserProfileField(db, "screen_name", username);
                screenNameView.setText(username);
                // Keeps the in-memory profile in step with the local row and the view.
                userProfile.setScreenName(username);
                progress.dismiss();
            }

            @Override
            public void onFailure(Exception e) {
                // On failure the code only logs, shows a toast and closes the progress dialog. No
                // state changes.
                Log.d("!!!",String.valueOf(e));
                Toast.makeText(ShowAndEditProfileActivity.this, "Alan güncellenemedi.", Toast.LENGTH_LONG).show();
                progress.dismiss();
            }
        });
    }

    @Override
    public void updateStatus(@NonNull String status) {
        ProgressDialog progress = ProgressDialog.show(ShowAndEditProfileActivity.this, "", "Güncelleniyor", true);
        progress.show();
        // Same flow as updateUsername, using the server key "profil_status" and the local column
        // "status".
        updateField("profil_status", status, new ProfileUpdateCallback() {
            @Override
            public void onSuccess(String successMsg) {
                SQLiteDatabase db = ChatDatabase.getInstance(ShowAndEditProfileActivity.this).getWritableDatabase(userProfile.getPassword());
                ChatDatabase.getInstance(ShowAndEditProfileActivity.this).updateUserProfileField(db, "status", status);
                statusView.setText(status);
                userProfile.setStatus(status);
                progress.dismiss();
            }

            @Override
            public void onFailure(Exception e) {
                Log.d("!!!",String.valueOf(e));
                Toast.makeText(ShowAndEditProfileActivity.this, "Alan güncellenemedi.", Toast.LENGTH_LONG).show();
                progress.dismiss();
            }
        });
    }

    /**
     * No progress dialog is shown here. The number is only shown after SMS verification, and
     * onVerified updates only telephoneView, not userProfile or the local row.
     */
    @Override
    public void updatePhone(@NonNull String phone) {
        ChatManager.getInstance().setPhone(phone, new ChatManager.PhoneCallback() {
            @Override
            public void onError(@Nullable Exception e) {

            }

            @Override
            public void onSuccess(@Nullable String verificationId, String from) {
                SmsVerificationDialog.showSmsDialog(getSupportFragmentManager(), "ShowAndEditProfileActiv", phone, verificationId, false, new SmsVerificationDialog.SmsVerifiedListener() {
                    @Override
                    public void onVerified(@Nullable String verifiedPhone) {
                        telephoneView.setText(verifiedPhone);
                    }

                    // The listener also has to satisfy Parcelable. It writes no fields and reports
                    // no special contents.
                    @Override
                    public int describeContents() {
                        return 0;
                    }

                    @Override
                    public void writeToParcel(Parcel parcel, int flags) {
                    }
                });
            }

            @Override
            public void onRetryLater(@Nullable String verificationId, String info) {
                Toast.makeText(ShowAndEditProfileActivity.this, info, Toast.LENGTH_LONG).show();
                SmsVerificationDialog.showSmsDialog(getSupportFragmentManager(), "ShowAndEditProfileActiv", phone, verificationId, true, null);
            }

            // The limit and blocked cases only show the message. No dialog opens and nothing
            // changes.
            @Override
            public void onLimitReached(String warning) {
                Toast.makeText(ShowAndEditProfileActivity.this, warning, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onBlocked(String info) {
                Toast.makeText(ShowAndEditProfileActivity.this, info, Toast.LENGTH_LONG).show();
            }


        });
    }

    /**
     * Uploads the picture string under "profil_photo", with an empty string meaning removal. On
     * success the same string is loaded into the image view, and only after that load finishes are
     * the progress dialog closed and the temporary pictures, compressed file and cache deleted.
     * Unlike name and status, neither the local row nor userProfile is updated.
     */
    public void updatePhoto(String photo) {
        ProgressDialog progress = ProgressDialog.show(ShowAndEditProfileActivity.this, "", "Güncelleniyor", true);
        progress.show();
        updateField("profil_photo", photo, new ProfileUpdateCallback() {
            @Override
            public void onSuccess(String successMsg) {
                GlideUtils.loadBase64ImageWithCallback(ShowAndEditProfileActivity.this,profileImageView, photo,false,new GlideUtils.ImageLoadCallback() {
                    @Override
                    public void onSuccess() {
                        progress.dismiss();
                        PhotoFileCreator.deleteFilesInPictures(getApplicationContext());
                        PhotoFileCreator.deleteFileFromUri(compressedImageUri);
                        PhotoFileCreator.cleanCache2(getApplicationContext());
                    }

                    @Override
                    public void onFailure(Exception e) {
                        progress.dismiss();
                        PhotoFileCreator.deleteFilesInPictures(getApplicationContext());
                        PhotoFileCreator.deleteFileFromUri(compressedImageUri);
                        PhotoFileCreator.cleanCache2(getApplicationContext());

                    }
                });

            }

            @Override
            public void onFailure(Exception e) {
                Log.d("!!!",String.valueOf(e));
                Toast.makeText(ShowAndEditProfileActivity.this, "Alan güncellenemedi.", Toast.LENGTH_LONG).show();
                progress.dismiss();
            }
        });
    }

    /**
     * Options are matched by their label text, so a label and its equals check must be changed
     * together. Camera and gallery first check their permissions. If any is missing, they request
     * them and continue in onRequestPermissionsResult.
     */
    private void showPhotoOptions() {
        final CharSequence[] options = {"Kamera", "Galeri", "Fotoğrafı Kaldır", "Vazgeç"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Profil Fotoğrafı");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals("Kamera")) {
                    if (hasPermissions(cameraPermissions)) {
                        launchCamera();
                    } else ActivityCompatHelper.requestPermissions(ShowAndEditProfileActivity.this, cameraPermissions, requestCodeCameraPermission);

                } else if (options[item].equals("Galeri")) {
                    if (hasPermissions(galleryPermissions)) {
                        launchGallery();
                    } else ActivityCompatHelper.requestPermissions(ShowAndEditProfileActivity.this, galleryPermissions, requestCodeGalleryPermission);

                } else if (options[item].equals("Fotoğrafı Kaldır")) {
                    // An empty string removes the picture. It skips cropping and compression and
                    // goes straight to the upload.
                    updatePhoto("");
                } else if (options[item].equals("Vazgeç")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Runs only when some app handles the capture intent and the target file could be created. The
     * file is exposed through FileProvider under an authority that must match the provider's
     * declared authority. The camera writes the full image there, so cameraImageUri is what the
     * crop step later reads.
     */
    private void launchCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
            }
            if (photoFile != null) {
                cameraImageUri = FileProvider.getUriForFile(this,
                        "com.melvarex.dev.provider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                this.startActivityForResult(takePictureIntent, requestCodeCamera);
            }
        }
    }

    /**
     * The picked image's URI comes back as the result intent's data.
     */
    private void launchGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        this.startActivityForResult(intent, requestCodeGallery);
    }

    /**
     * The name starts with "JPEG_", a second-resolution timestamp and "_". createTempFile adds
     * unique characters before ".jpg", so two captures in the same second still get different
     * files in the app's external Pictures directory.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new java.util.Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(
                imageFileName,
                ".jpg",
                storageDir
        );
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar is non-null here because a toolbar was just installed as the support
        // action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Profili düzenle");
        profileImageView = (CircleImageView) findViewById(R.id.show_profile_image);
        selectImageButton = (FloatingActionButton) findViewById(R.id.show_profile_select_image);
        screenNameView = (EmojiTextView) findViewById(R.id.show_profile_screen_name);
        statusView = (EmojiTextView) findViewById(R.id.show_profile_status);
        telephoneView = (TextView) findViewById(R.id.show_profile_telephone);
        emailView = (TextView) findViewById(R.id.show_profile_email);
        imageLayout = (RelativeLayout) findViewById(R.id.show_profile_image_layout);
        screenNameLayout = (RelativeLayout) findViewById(R.id.show_profile_screen_name_layout);
        statusLayout = (RelativeLayout) findViewById(R.id.show_profile_status_layout);
        telephoneLayout = (RelativeLayout) findViewById(R.id.show_profile_telephone_layout);
        // Loads the profile picture URL requested at size "512".
        GlideUtils.loadImageUri(getApplicationContext(), profileImageView, userProfile.getPictureUrlForSize("512"), false);
        // Each field is set only when the stored value is non-null, so a null keeps the layout's
        // default text.
        if (userProfile.getScreenName() != null) screenNameView.setText(userProfile.getScreenName());
        if (userProfile.getStatus() != null) statusView.setText(userProfile.getStatus());
        if (userProfile.getPhone() != null) telephoneView.setText(userProfile.getPhone());
        if (userProfile.getEmailAddress() != null) emailView.setText(userProfile.getEmailAddress());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case requestCodeGalleryPermission:
                if (PermissionUtils.allGranted(grantResults)) {
                    launchGallery();
                } else if (PermissionUtils.anyPermissionMissing(this, permissions)) {
                    PermissionUtils.showPermissionDialog(this, this.getString(R.string.gallery_warn_dialog), R.drawable.ic_folder_24, false, -999);
                }
                break;
            case requestCodeCameraPermission: {
                if (PermissionUtils.allGranted(grantResults)) {
                    launchCamera();
                } else if (PermissionUtils.anyPermissionMissing(this, permissions)) {
                    PermissionUtils.showPermissionDialog(this, this.getString(R.string.camera_warn_dialog), R.drawable.ic_photo_camera_24dp, true, -999);
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled results are ignored for every request, including the crop.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case requestCodeCamera:
                    if (resultCode == RESULT_OK) {
                        try {
                            // Opens the cropper on the camera file, locked to a 1:1 ratio with
                            // guidelines. Its result comes back here under case 203.
                            CropImage.activity(cameraImageUri)
                                    .setGuidelines(CropImageView.Guidelines.ON)
                                    .setAspectRatio(1, 1).start(this);
                        } catch (Exception e) {
                            Log.d("!!!", "getExtras ERROR: " + e.getMessage());
                        }
                    }
                    break;
                case requestCodeGallery:
                    if (resultCode == RESULT_OK) {
                        Log.d("!!!", "RESULTOK-FROM_GALLERY: " + intent.getData());
                        // Same square crop, applied to the gallery pick.
                        CropImage.activity(intent.getData())
                                .setGuidelines(CropImageView.Guidelines.ON)
                                .setAspectRatio(1, 1).start(this);
                    }
                    break;
                // result of the crop activity
                case 203:
                    // The result is read before the code is checked because both the success and
                    // error branches use it.
                    CropImage.ActivityResult result = CropImage.getActivityResult(intent);
                    if (resultCode == RESULT_OK) {
                        Uri resultUri = result.getUri();
                        // The cropped file is compressed first. The rest of the pipeline runs when
                        // the compressor reports back through the listener.
                        ImageCompressor.compress(getApplicationContext(), resultUri, new ImageCompressor.OnImageCompressedListener() {
                            @Override
                            public void onImageCompressed(Uri compressedImagePath) {
                                Log.d("!!!", "compressed image path uri: " + compressedImagePath);
                                try {
                                    compressedImageUri = compressedImagePath;
                                    // The compressed image is decoded, scaled to fit within
                                    // 600x600 and Base64-encoded with 85 passed to the encoder
                                    // before the upload.
                                    Bitmap photoCompressed = ImageUtils
                                            .scaleBitmapToFit(ImageUtils.decodeBitmapFromUri(getContentResolver(), compressedImageUri), 600, 600);
                                    compressedImageBase64 = ImageUtils.encodeBitmapToBase64(photoCompressed, 85);
                                    updatePhoto(compressedImageBase64);
                                } catch (Exception e) {
                                    Log.d("!!!", "COMPRESSION ERROR: " + e.getMessage());
                                }
                            }
                        });
                    } else if (resultCode == 204) {
                        // the crop activity returned an error
                        Log.d("!!!", "CROP_IMAGE_RETURN_ERROR: " + result.getError().getMessage());
                    }
                    break;
            }
        }
    }

    /**
     * Returns true only if every listed permission is granted, and stops at the first one that is
     * not. An empty list returns true.
     */
    private boolean hasPermissions(String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
