/*
 * Builds the parts of a video call: the JSON text of a call invitation, a room name based on the
 * logged-in user, and the Jitsi conference options used to join. The room name and the conference
 * options both read the logged-in user from ChatManager, so a user must be logged in.
 */
package app.chat;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;

import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;
import org.jitsi.meet.sdk.JitsiMeetUserInfo;
import org.json.JSONObject;

public class MeetingUtils {
    private static User currentSession;

    /**
     * A null argument leaves its key out, because org.json's put removes the mapping when the
     * value is null.
     */
    public static String createCallInvitationJson(String roomName, String callType, String callStatus, String voipIdentifier) {
        JSONObject json = new JSONObject();
        try {
            json.put("roomname", roomName);
            json.put("calltype", callType);
            json.put("callstatus", callStatus);
            json.put("voip_identifier", voipIdentifier);
        } catch (Exception e) {
            Log.d("!!!", "createJsonObjectForCallInvitation JSON olusturma hatası");
            e.printStackTrace();
        }
        return json.toString();
    }

    public static String generateRoomName() {
        currentSession = ChatManager.getInstance().getLoggedUser();
        Long tsLong = Clock.currentTimeMillis();
        // The email, an underscore, a random int and the time in milliseconds are joined before
        // encryption, with no separator between the last two. For a random value of -42 at time
        // 1000 the string ends in _-421000. A null logged-in user throws NullPointerException
        // here.
        return Crypto.encrypt(currentSession.getEmailAddress() + "_" + new SecureRandom().nextInt() + tsLong);
    }

    public static JitsiMeetConferenceOptions buildConferenceOptions(String roomName, String callType, String callerDisplayName, String callerDisplayNameDefault, String callerAvatar) {


        User session = ChatManager.getInstance().getLoggedUser();
        // Either URL stays null when its text is malformed; the error is only printed, and the
        // null is passed on.
        URL serverURL = null;
        URL loadAvatar = null;
        try {
            serverURL = new URL(Config.getMeetingServerUrl());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        try {
            loadAvatar = new URL(callerAvatar);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        JitsiMeetUserInfo userInfo = new JitsiMeetUserInfo();
        userInfo.setDisplayName(StringUtils.isNotEmpty(callerDisplayName) ? callerDisplayName : callerDisplayNameDefault);
        userInfo.setAvatar(loadAvatar);
        JitsiMeetConferenceOptions.Builder builder = new JitsiMeetConferenceOptions.Builder()
                .setServerURL(serverURL)
                .setFeatureFlag("audio-focus.disabled", true)
                .setFeatureFlag("chat.enabled", false)
                .setFeatureFlag("welcomepage.enabled", false)
                .setFeatureFlag("prejoinpage.enabled", false)
                .setFeatureFlag("call-integration.enabled", false)
                .setUserInfo(userInfo)
                .setRoom(roomName)
                .setFeatureFlag("login.username", Crypto.encrypt(session.getEmailAddress()))
                .setFeatureFlag("login.password", Crypto.encrypt(session.getLastName()));
        // Only the exact string audio mutes video at the start. Any other call type joins with
        // video on, and a null one throws.
        if (callType.equals("audio")) {
            builder.setVideoMuted(true);
        }
        return builder.build();
    }
}
