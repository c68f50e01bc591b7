/*
 * Runs a CameraX preview with flash, lens-flip and capture buttons, and hands each saved photo to
 * an image editor. The camera starts whenever setUserVisibleHint reports the fragment visible and
 * the camera and storage permissions are held. Otherwise the fragment requests those permissions
 * and re-enters that method once they are granted. Starting gets the camera provider
 * asynchronously, then binds a preview and an image-capture use case to the fragment's lifecycle,
 * using the current lensFacing and flashMode fields. The flip and flash buttons change those
 * fields and then rebind or reconfigure. Hiding or destroying the fragment unbinds the camera, but
 * only after a start has happened.
 */
package app.chat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import androidx.camera.view.PreviewView;

import com.melvarex.dev.R;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

public class CameraFragment extends BaseFragment {

    public static CameraFragment newInstance() {
        return new CameraFragment();
    }

    private PreviewView previewView;
    private ImageView captureButton;
    private ImageView captureRing;
    private ImageView takenPhotoView;
    private ImageView flipButton;
    ImageView flashButton;

    /**
     * Used for the permission request, for the permission dialog and in onActivityResult, so all
     * three lead back to the same start path.
     */
    private final int cameraPermissionRequestCode = 2000;
    private View containerCamera;
    private View containerPhoto;

    /**
     * Created on every visible start and shut down on hide or destroy. The hide and destroy paths
     * unbind only when it is non-null, that is, only after a start.
     */
    private ExecutorService cameraExecutor;

    /**
     * Read by bindCameraUseCases on every bind, so the chosen lens and flash mode carry over to a
     * rebind.
     */
    private int lensFacing = CameraSelector.LENS_FACING_BACK;
    int flashMode = ImageCapture.FLASH_MODE_OFF;
    private boolean photoTaken = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_camera, container, false);
        bindViews(view);
        return view;
    }

    private void bindViews(final View view) {
        containerCamera = view.findViewById(R.id.container_camera);
        containerPhoto = view.findViewById(R.id.container_photo);
        flashButton = view.findViewById(R.id.camera_button_flash);
        captureButton = view.findViewById(R.id.camera_button_capture);
        captureRing = view.findViewById(R.id.button_inside_red);
        flipButton = view.findViewById(R.id.camera_button_flip);
        previewView = view.findViewById(R.id.preview_view);
        takenPhotoView = view.findViewById(R.id.camera_taken_photo);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Grant state is read again from the system instead of from grantResults. When every
        // permission is held, the visible path runs again and starts the camera.
        if (requestCode == cameraPermissionRequestCode) {
            if (PermissionUtils.hasAllPermissions(getActivity(), PermissionUtils.cameraStoragePermissions)) {
                setUserVisibleHint(true);
            } else if (PermissionUtils.anyPermissionMissing(getActivity(), permissions)) {
                final String message = getResources().getString(R.string.permission_camera);

                PermissionUtils.showPermissionDialogFor(this,
                        message,
                        R.drawable.ic_photo_camera_24dp,
                        true,
                        cameraPermissionRequestCode);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result under the permission request code restarts the camera only if every permission
        // is now held; otherwise nothing happens.
        if (requestCode == cameraPermissionRequestCode && PermissionUtils.hasAllPermissions(getContext(), PermissionUtils.cameraStoragePermissions)) {
            setUserVisibleHint(true);
        }
    }

    /**
     * With true and permissions held, this binds the camera, attaches the button listeners and
     * creates a new executor; without the permissions it asks for them. With false, it unbinds and
     * shuts down only when an executor exists.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {

            if (PermissionUtils.hasAllPermissions(getActivity(), PermissionUtils.cameraStoragePermissions)) {
                startCamera();
                // Listeners are attached again on each start, and the setters replace the ones set
                // earlier on the same views.
                setupClickListeners();
                cameraExecutor = Executors.newSingleThreadExecutor();
            } else {
                requestPermissions(PermissionUtils.cameraStoragePermissions, cameraPermissionRequestCode);
            }

        } else {
            if (cameraExecutor != null) {
                unbindCameras();
                cameraExecutor.shutdown();
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * All three stay null until the provider future completes; imageCapture is replaced on every
     * bind.
     */
    private Camera camera = null;
    ImageCapture imageCapture = null;
    private ProcessCameraProvider cameraProvider = null;

    private void startCamera() {
        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this.getActivity());
        // The listener runs on the main executor, so bindCameraUseCases can read previewView. A
        // failed future is only logged, and the camera stays unbound.
        cameraProviderFuture.addListener(() -> {
            try {
                cameraProvider = (ProcessCameraProvider) cameraProviderFuture.get();
                bindCameraUseCases();

            } catch (Exception e) {
                Log.e("CameraFragment", "setupCameraProvider: " + e.getMessage());
            }
        }, ContextCompat.getMainExecutor(getActivity()));
    }

    private void bindCameraUseCases() {
        // previewView must be attached to a display, because getDisplay() supplies the rotation.
        // The preview and the capture use the same rotation.
        CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(lensFacing).build();

        DisplayMetrics metrics = new DisplayMetrics();
        previewView.getDisplay().getRealMetrics(metrics);
        int rotation = previewView.getDisplay().getRotation();

        Preview preview = new Preview.Builder()
                .setTargetRotation(rotation)
                .build();

        // Capture favours low latency and takes the current flashMode, so a mode picked earlier
        // survives the rebind.
        imageCapture = new ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .setFlashMode(flashMode)
                .setTargetRotation(rotation)
                .build();

        try {
            // Everything bound earlier is released first, so a lens flip replaces the old preview
            // and capture instead of adding to them. If binding then throws, nothing is bound and
            // the error is only logged.
            unbindCameras();
            camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture);
            preview.setSurfaceProvider(previewView.getSurfaceProvider());
        } catch (Exception e) {
            Log.e("CameraFragment", e.getMessage());
        }
    }

    /**
     * Does nothing while cameraProvider is still null, i.e. before the first provider future has
     * completed.
     */
    private void unbindCameras() {
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }
    }

    private void setupClickListeners() {
        flashButton.setOnClickListener(v -> {
            if (camera.getCameraInfo().hasFlashUnit()) {
                // The icon slides down by its own height in 100 ms, jumps above its rest position
                // by half that height, then slides back to 0 in 50 ms, with the icon swapped in
                // between. For a 48-pixel button the jump lands at -24; integer division truncates
                // toward zero, so 49 also gives -24.
                final int startY = flashButton.getHeight();

                flashButton.animate().translationY(startY).setDuration(100).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);

                        flashButton.setTranslationY(-startY / 2);

                        // Cycles off to on to auto and back to off.
                        if (flashMode == ImageCapture.FLASH_MODE_AUTO) {
                            flashButton.setImageResource(R.drawable.ic_flash_off_24);
                            flashMode = ImageCapture.FLASH_MODE_OFF;
                        } else if (flashMode == ImageCapture.FLASH_MODE_OFF) {
                            flashButton.setImageResource(R.drawable.ic_flash_on_24);
                            flashMode = ImageCapture.FLASH_MODE_ON;
                        } else if (flashMode == ImageCapture.FLASH_MODE_ON) {
                            flashButton.setImageResource(R.drawable.ic_flash_auto_24);
                            flashMode = ImageCapture.FLASH_MODE_AUTO;
                        }

                        flashButton.animate()
                                .translationY(0)
                                .setDuration(50)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        // The new mode reaches imageCapture only when the return
                                        // animation ends, so a capture taken during the animation
                                        // uses the previous mode.
                                        imageCapture.setFlashMode(flashMode);
                                    }
                                })
                                .start();
                    }
                }).start();
            } else {
                // Without a flash unit, the button stops taking clicks after its first press.
                flashButton.setClickable(false);
            }
        });


        captureButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A press shows the ring and grows it and the button to 1.2 times their size over
                // 300 ms. A release hides the ring and shrinks both back to 1.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    captureRing.setVisibility(View.GONE);
                    captureRing.animate().scaleX(1.0f).scaleY(1.0f).setDuration(300).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                    captureButton.animate().scaleX(1.0f).scaleY(1.0f).setDuration(300).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    captureRing.setVisibility(View.VISIBLE);
                    captureRing.animate().scaleX(1.2f).scaleY(1.2f).setDuration(300).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                    captureButton.animate().scaleX(1.2f).scaleY(1.2f).setDuration(300).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                }
                // Returning false leaves the event unconsumed, so the click listener still fires
                // and takes the photo.
                return false;
            }
        });

        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto2();
            }
        });


        // The button narrows to zero width in 150 ms and widens back in another 150 ms.
        final ObjectAnimator flipOutAnimator = ObjectAnimator.ofFloat(flipButton, "scaleX", 1f, 0f).setDuration(150);
        final ObjectAnimator flipInAnimator = ObjectAnimator.ofFloat(flipButton, "scaleX", 0f, 1f).setDuration(150);

        flipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The widening animation starts when the narrowing one ends, so the two play one
                // after the other.
                flipOutAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        flipInAnimator.start();
                    }
                });

                flipOutAnimator.start();


                // Values other than front and back are left unchanged.
                if (lensFacing == CameraSelector.LENS_FACING_BACK) {
                    lensFacing = CameraSelector.LENS_FACING_FRONT;
                } else if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
                    lensFacing = CameraSelector.LENS_FACING_BACK;
                }

                // Rebinds with the toggled lensFacing straight away, while the flip animation is
                // still running.
                unbindCameras();
                bindCameraUseCases();
            }
        });
    }

    /**
     * Does nothing until the first bind has created imageCapture. If the file cannot be created,
     * the failure is logged and no capture is made.
     */
    private void takePhoto2() {
        if (imageCapture == null) {
            return;
        }

        File photoFile = null;
        try {
            photoFile = PhotoFileCreator.createImageFile(getActivity());
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (photoFile == null) {
            Log.e("CameraFragment", "takePhoto(): photo file cannot created");
        } else {

            final File savedFile = photoFile;

            // The photo is written straight to the created file, and the callback runs on the main
            // thread.
            final ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(photoFile).build();
            imageCapture.takePicture(outputFileOptions,
                    ContextCompat.getMainExecutor(getActivity()),
                    new ImageCapture.OnImageSavedCallback() {
                        @Override
                        public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
                            // The URI is built from the file kept in savedFile, not from
                            // outputFileResults. It is turned back into a path for the editor,
                            // which is launched with an empty second argument.
                            final Uri imageUri = Uri.fromFile(savedFile);
                            Log.e("CameraFragment", "onImageSaved: " + imageUri);
                            final String path = FileUtils.getPathFromUri(CameraFragment.this.getActivity(), imageUri);
                            EditImageLauncher.launchEditImage(CameraFragment.this.getActivity(), path, "");
                        }

                        @Override
                        public void onError(ImageCaptureException exception) {
                            Log.e("CameraFragment", "onImageSaved: Error: " + exception.getMessage());
                        }
                    });
        }
    }

    /**
     * Releases the camera only if a start happened, then calls deleteFilesInPictures before the
     * superclass teardown.
     */
    @Override
    public void onDestroy() {
        if (cameraExecutor != null) {
            unbindCameras();
            cameraExecutor.shutdown();
        }
        PhotoFileCreator.deleteFilesInPictures(getActivity());
        super.onDestroy();
    }
}
