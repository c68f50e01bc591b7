/*
 * Stand-in for the Jitsi Meet SDK's JitsiMeetUserInfo: the local user's name and avatar in a
 * conference. No registry serves the SDK, and its conferencing engine is not rebuilt here.
 */
package org.jitsi.meet.sdk;

import java.net.URL;

public class JitsiMeetUserInfo {

    private String displayName;
    private URL avatar;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setAvatar(URL avatar) {
        this.avatar = avatar;
    }
}
