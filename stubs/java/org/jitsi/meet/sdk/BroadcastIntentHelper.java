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

    /** Mutes or unmutes this device's microphone in the running conference. */
    public static Intent buildSetAudioMutedIntent(boolean muted) {
        return new Intent("org.jitsi.meet.SET_AUDIO_MUTED").putExtra("muted", muted);
    }

    /** Turns this device's camera off or on in the running conference. */
    public static Intent buildSetVideoMutedIntent(boolean muted) {
        return new Intent("org.jitsi.meet.SET_VIDEO_MUTED").putExtra("muted", muted);
    }

    /** Sends a text to one participant (its id), or to all when to is empty. */
    public static Intent buildSendEndpointTextMessageIntent(String to, String message) {
        return new Intent("org.jitsi.meet.SEND_ENDPOINT_TEXT_MESSAGE").putExtra("to", to).putExtra("message", message);
    }
}
