/*
 * Stand-in for the Jitsi Meet SDK's JitsiMeetActivity, as the app's call screens use it: they set
 * their own JitsiMeetView and options, then join. No registry serves the SDK and its engine is not
 * rebuilt. The hang-up broadcast (BroadcastIntentHelper) leaves the conference and closes the
 * screen, as a terminated conference does; permission requests go to the given PermissionListener.
 */
package org.jitsi.meet.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.modules.core.PermissionListener;

public class JitsiMeetActivity extends AppCompatActivity {

    private JitsiMeetView jitsiView;
    private JitsiMeetConferenceOptions options;
    private PermissionListener permissionListener;

    private final BroadcastReceiver hangUpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (jitsiView != null) {
                jitsiView.leave();
            }
            finish();
        }
    };

    public void setJitsiView(JitsiMeetView view) {
        jitsiView = view;
    }

    public JitsiMeetView getJitsiView() {
        return jitsiView;
    }

    public void setJitsiMeetConferenceOptions(JitsiMeetConferenceOptions options) {
        this.options = options;
    }

    public JitsiMeetConferenceOptions getJitsiMeetConferenceOptions() {
        return options;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(this).registerReceiver(hangUpReceiver,
                new IntentFilter(BroadcastIntentHelper.ACTION_HANG_UP));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(hangUpReceiver);
        if (jitsiView != null) {
            jitsiView.leave();
        }
        super.onDestroy();
    }

    public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
        permissionListener = listener;
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionListener != null
                && permissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            permissionListener = null;
        }
    }
}
