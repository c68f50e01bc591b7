package app.chat;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.melvarex.dev.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The camera tab, once camera and storage are allowed, starts CameraX (found through the
 * manifest's camera2 provider) and shows the capture controls. No camera here, so no photo.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTabTest {

    @Test
    public void cameraTabOpensWithCaptureControls() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.cameraStoragePermissions);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FragmentActivity tabs = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CameraFragment camera = CameraFragment.newInstance();
        tabs.getSupportFragmentManager().beginTransaction().add(android.R.id.content, camera).commitNow();

        camera.setUserVisibleHint(true);
        Screen.idle();

        assertEquals(View.VISIBLE, camera.getView().findViewById(R.id.camera_button_capture).getVisibility());
        assertEquals(View.VISIBLE, camera.getView().findViewById(R.id.preview_view).getVisibility());
        camera.setUserVisibleHint(false);
    }
}
