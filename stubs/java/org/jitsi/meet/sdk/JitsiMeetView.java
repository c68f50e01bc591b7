/*
 * Stand-in for the Jitsi Meet SDK's JitsiMeetView. No registry serves the SDK and a conferencing
 * engine is not rebuilt: this is a plain conference screen showing the room, the server and the
 * state; join() and leave() change that state.
 */
package org.jitsi.meet.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class JitsiMeetView extends FrameLayout {

    /** True while this device's audio/video tracks exist: from join() until leave(). */
    public static boolean isLocalTrackCreated;

    private final TextView status;
    private JitsiMeetConferenceOptions options;

    public JitsiMeetView(Context context) {
        this(context, null);
    }

    public JitsiMeetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        status = new TextView(context);
        status.setTextColor(Color.WHITE);
        status.setGravity(Gravity.CENTER);
        addView(status, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        status.setText("No conference");
    }

    /** Joins the room of the options (leaving any other first). */
    public void join(JitsiMeetConferenceOptions options) {
        leave();
        this.options = options;
        isLocalTrackCreated = true;
        JitsiMeetUserInfo user = options.getUserInfo();
        status.setText("Room " + options.getRoom()
                + (options.getServerURL() != null ? "\non " + options.getServerURL().getHost() : "")
                + (user != null && user.getDisplayName() != null ? "\nwith " + user.getDisplayName() : "")
                + "\n" + (options.getVideoMuted() ? "Audio" : "Video") + " conference joined");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(BroadcastEvent.Type.CONFERENCE_JOINED.getAction()));
    }

    /** Hangs up the conference, if one is joined. */
    public void leave() {
        if (options == null) {
            return;
        }
        isLocalTrackCreated = false;
        status.setText("Room " + options.getRoom() + "\nConference ended");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(BroadcastEvent.Type.CONFERENCE_TERMINATED.getAction()));
        options = null;
    }
}
