/*
 * Lets the user set a profile picture by taking a photo or picking one from the gallery, then
 * crops it square, shrinks it and stores it as Base64 on the session User. showImageSourceDialog
 * checks permissions and either launches openCamera or openGallery or requests the permissions; a
 * grant reruns the same launcher. onActivityResult sends the capture or pick to the cropper, and
 * the crop result through ImageCompressor, scaling and encoding before the preview is refreshed.
 * cameraImageUri carries the photo location from openCamera to the camera result, and
 * onNextButtonHandler always accepts, so the picture is optional.
 */
package app.chat;

import androidx.appcompat.app.AlertDialog;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.melvarex.dev.R;

import ivb.com.materialstepper.stepperFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;

public class ProfilePictureFragment extends stepperFragment {


    private FloatingActionButton fab;
    private CircleImageView profileImage;
    private User profile = null;
    private Uri cameraImageUri;
    /**
     * These request codes tell apart the two activity results and the two permission requests in
     * the callbacks. The two permission codes differ so each callback knows which launcher to
     * rerun.
     */
    private final int cameraRequestCode = 1;
    private final int galleryRequestCode = 2;
    private final int galleryPermissionRequestCode = 100;
    private final int cameraPermissionRequestCode= 101;

    @Override
    public boolean onNextButtonHandler() {
        Log.d("ProfilePictureFragment", "onNextButtonHandler()");
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profile = ServiceLocator.getInstance().getSession();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_step_profile_picture, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fab = view.findViewById(R.id.profile_activity_floatingActionButton);
        profileImage = view.findViewById(R.id.fragment_step_imageview_account_profile);

        View.OnClickListener openDialogListener = v -> showImageSourceDialog();

        profileImage.setOnClickListener(openDialogListener);
        fab.setOnClickListener(openDialogListener);

        // A Base64 picture already on the profile is shown in preference to the profile's picture
        // URL for size "512".
        if (profile.getProfilePictureBase64() != null) {
            GlideUtils.loadBase64Image(getActivity(), profileImage, profile.getProfilePictureBase64(), false);
        } else {
            GlideUtils.loadImageUri(getActivity(), profileImage, profile.getPictureUrlForSize("512"), false);
        }
    }

    private void showImageSourceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.image_select_title);
        // which is the index of the tapped entry in R.array.image_select_options: 0 starts the
        // camera path, 1 the gallery path, and 2 closes the dialog.
        builder.setItems(R.array.image_select_options, (dialog, which) -> {

            if (which == 0) {

                // The camera path needs PermissionUtils.cameraStoragePermissions and the gallery
                // path needs storagePermissions; if any is missing, a request is made instead of
                // launching.
                if (PermissionUtils.hasAllPermissions(getActivity(), PermissionUtils.cameraStoragePermissions)) {
                    openCamera();
                } else {
                    requestPermissions(PermissionUtils.cameraStoragePermissions, cameraPermissionRequestCode);
                }

            } else if (which == 1) {
                if (PermissionUtils.hasAllPermissions(getActivity(), PermissionUtils.storagePermissions)) {
                    openGallery();
                } else {
                    requestPermissions(PermissionUtils.storagePermissions, galleryPermissionRequestCode);
                }

            } else if (which == 2) {
                dialog.dismiss();
            }
        });

        builder.show();

    }

    private void openCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Nothing happens if no app can handle image capture.
        if (cameraIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            Uri photoURI;
            File photoFile = null;
            try {
                // If the temporary file cannot be created, photoFile stays null and the camera is
                // not started.
                photoFile = PhotoFileCreator.createImageFile(getActivity());
            } catch (IOException ex) {
                ex.getMessage();
            }
            if (photoFile != null) {
                // EXTRA_OUTPUT makes the camera write the full image to this FileProvider URI, so
                // the camera result is read from cameraImageUri rather than from the returned
                // intent.
                photoURI = FileProvider.getUriForFile(getActivity(), "com.melvarex.dev.provider", photoFile);
                cameraImageUri = photoURI;
                Log.e("ProfilePictureFragment", "openCamera() kamera için oluşturulan temp file'ın url'i: " + cameraImageUri);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(cameraIntent, cameraRequestCode);
            }
        }
    }

    private void openGallery() {
        // The picked image comes back as the data URI of the result intent.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(photoPickerIntent, galleryRequestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A grant reruns the launcher that was waiting. A denial shows a warning dialog only when
        // PermissionUtils.anyPermissionMissing reports that a requested permission is still
        // missing.
        if (requestCode == galleryPermissionRequestCode) {
            if (PermissionUtils.allGranted(grantResults)) {
                openGallery();
            } else {
                if (PermissionUtils.anyPermissionMissing(getActivity(), permissions)) {
                    String message = getString(R.string.gallery_warn_dialog);
                    PermissionUtils.showPermissionDialog(getActivity(), message, R.drawable.ic_folder_24, false, -999);
                }
            }
        } else if (requestCode == cameraPermissionRequestCode) {
            if (PermissionUtils.allGranted(grantResults)) {
                openCamera();
            } else {
                if (PermissionUtils.anyPermissionMissing(getActivity(), permissions)) {
                    String message = getString(R.string.camera_warn_dialog);
                    PermissionUtils.showPermissionDialog(getActivity(), message, R.drawable.ic_photo_camera_24dp, true, -999);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);

        // Cancelled results are ignored for every request code.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case cameraRequestCode: {
                    if (resultCode == RESULT_OK) {
                        try {
                            // Both sources go to the cropper with a 1:1 aspect ratio, and because
                            // this fragment is passed to start, the crop result returns to this
                            // onActivityResult.
                            CropImage.activity(cameraImageUri)
                                    .setGuidelines(CropImageView.Guidelines.ON)
                                    .setAspectRatio(1, 1)
                                    .start(getContext(), this);
                        } catch (Exception e) {
                            // An exception while starting the cropper for the camera image is only
                            // logged, and the picture stays unchanged.
                            Log.e("ProfilePictureFragment", "getExtras ERROR: " + e.getMessage());
                        }
                    }
                }
                break;

                case galleryRequestCode: {
                    if (resultCode == RESULT_OK) {
                        Log.e("ProfilePictureFragment", "RESULT_OK FROM_GALLERY: " + resultIntent.getData());
                        CropImage.activity(resultIntent.getData())
                                .setGuidelines(CropImageView.Guidelines.ON)
                                .setAspectRatio(1, 1) // kareye kırpmak için ikisinin de 1 olması gerekiyor.
                                .start(getContext(), this);
                    }
                }
                break;

                // This branch reads its data through CropImage.getActivityResult. On RESULT_OK the
                // cropped URI goes to ImageCompressor; on result code 204 the error carried by
                // result is logged.
                case 203: {
                    CropImage.ActivityResult result = CropImage.getActivityResult(resultIntent);
                    if (resultCode == RESULT_OK) {
                        Uri imageUri = result.getUri();
                        ImageCompressor.compress(getActivity(), imageUri, new ImageCompressor.OnImageCompressedListener() {
                            @Override
                            public void onImageCompressed(Uri imageUri) {
                                Log.e("ProfilePictureFragment", "compressed image path uri: " + imageUri);

                                try {
                                    // The compressed image is decoded, fitted within 600 by 600,
                                    // encoded as Base64 at quality 85 and stored on the profile. A
                                    // failure before setProfilePictureBase64 is logged and leaves
                                    // the profile's previous picture.
                                    Bitmap bitmap = ImageUtils.decodeBitmapFromUri(getActivity().getContentResolver(), imageUri);
                                    bitmap = ImageUtils.scaleBitmapToFit(bitmap, 600, 600);
                                    String compressedBase64 = ImageUtils.encodeBitmapToBase64(bitmap, 85);
                                    profile.setProfilePictureBase64(compressedBase64);
                                    // The preview shows the Base64 text that the account holds.
                                    GlideUtils.loadBase64Image(getActivity(), profileImage, compressedBase64, false);
                                } catch (Exception e) {
                                    Log.e("ProfilePictureFragment", "COMPRESSION ERROR: " + e.getMessage());
                                }
                            }
                        });
                    } else if (resultCode == 204) {
                        Log.e("ProfilePictureFragment", "CROP_IMAGE_RETURN_ERROR: " + result.getError().getMessage());
                    }
                }
                break;
            }
        }
    }

}
