/*
 * Stand-in for React Native's PermissionListener, the callback type of the Jitsi Meet SDK's
 * JitsiMeetActivity.requestPermissions. No registry serves the Jitsi Meet SDK, so this one
 * interface is written from its caller.
 */
package com.facebook.react.modules.core;

public interface PermissionListener {

    /** Gets the answer to a request; true once the listener is done and can be dropped. */
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
