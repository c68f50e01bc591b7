/*
 * Stand-in for the Jitsi Meet SDK's JitsiMeetConferenceOptions: which room on which server to join,
 * as whom, with which feature flags. No registry serves the SDK, and its conferencing engine is not
 * rebuilt here: JitsiMeetView only shows the room and the conference state.
 */
package org.jitsi.meet.sdk;

import android.os.Bundle;

import java.net.URL;

public class JitsiMeetConferenceOptions {

    private final URL serverURL;
    private final String room;
    private final boolean videoMuted;
    private final JitsiMeetUserInfo userInfo;
    private final Bundle featureFlags;

    private JitsiMeetConferenceOptions(Builder b) {
        serverURL = b.serverURL;
        room = b.room;
        videoMuted = b.videoMuted;
        userInfo = b.userInfo;
        featureFlags = new Bundle(b.featureFlags);
    }

    public URL getServerURL() {
        return serverURL;
    }

    public String getRoom() {
        return room;
    }

    public boolean getVideoMuted() {
        return videoMuted;
    }

    public JitsiMeetUserInfo getUserInfo() {
        return userInfo;
    }

    public static class Builder {
        private URL serverURL;
        private String room;
        private boolean videoMuted;
        private JitsiMeetUserInfo userInfo;
        private final Bundle featureFlags = new Bundle();

        public Builder setServerURL(URL serverURL) {
            this.serverURL = serverURL;
            return this;
        }

        public Builder setRoom(String room) {
            this.room = room;
            return this;
        }

        public Builder setVideoMuted(boolean videoMuted) {
            this.videoMuted = videoMuted;
            return this;
        }

        public Builder setUserInfo(JitsiMeetUserInfo userInfo) {
            this.userInfo = userInfo;
            return this;
        }

        public Builder setFeatureFlag(String flag, boolean value) {
            featureFlags.putBoolean(flag, value);
            return this;
        }

        public Builder setFeatureFlag(String flag, String value) {
            featureFlags.putString(flag, value);
            return this;
        }

        public JitsiMeetConferenceOptions build() {
            return new JitsiMeetConferenceOptions(this);
        }
    }
}
