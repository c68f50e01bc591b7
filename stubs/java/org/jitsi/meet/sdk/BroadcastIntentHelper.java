/*
 * Stand-in for the Jitsi Meet SDK's BroadcastIntentHelper: builds the local broadcasts that act on
 * a running conference. No registry serves the SDK; JitsiMeetActivity listens for these.
 */
package org.jitsi.meet.sdk;

import android.content.Intent;

public class BroadcastIntentHelper {

    static final String ACTION_HANG_UP = "org.jitsi.meet.HANG_UP";

    /** Sent through LocalBroadcastManager, it makes the running conference screen hang up. */
    public static Intent buildHangUpIntent() {
        return new Intent(ACTION_HANG_UP);
    }
}
