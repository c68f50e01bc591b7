/*
 * Holds privacy and display settings as string codes with defaults, and derives an access code
 * from the visibility mode, the system dark mode and a boolean flag. toJson delegates
 * serialization to ContactParser.
 */
package app.chat;

public class GlobalSettings {

    private String readReceipts="0";

    private String lastSeenVisibility="0";

    private String visibilityMode="0";

    private String enabled="1";

    public GlobalSettings() {

    }

    public String getReadReceipts() {
        return readReceipts;
    }

    public void setReadReceipts(String readReceipts) {
        this.readReceipts = readReceipts;
    }

    public String getLastSeenVisibility() {
        return lastSeenVisibility;
    }

    public void setLastSeenVisibility(String lastSeenVisibility) {
        this.lastSeenVisibility=lastSeenVisibility;
    }

    public String getVisibilityMode() {
        return visibilityMode;
    }

    public void setVisibilityMode(String visibilityMode) {
        this.visibilityMode=visibilityMode;
    }


    public String getEnabled() {
        return enabled;
    }

    public void setEnabled(String enabled) {
        this.enabled=enabled;
    }

    /**
     * Mode "0" follows the system dark mode, "2" forces dark and any other value forces light;
     * visibilityMode must be non-null. Dark gives "3" for type true and "1" for false; light gives
     * "4" and "2". For example, mode "1" with type true returns "4".
     */
    public String computeAccessCode(boolean type) {

        boolean isNightModeOn;
        String accessCode="2";

        if(this.visibilityMode.equals("0")) {

            isNightModeOn = DarkModeUtils.isDarkMode(ChatManager.getInstance().getContext());

        } else  if(this.visibilityMode.equals("2")) {

            isNightModeOn=true;

        } else {

            isNightModeOn=false;
        }

        if(isNightModeOn) {
            // Dark Mode On
            if(type) {

                accessCode = "3";

            } else {

                accessCode = "1";

            }
        } else {
            // Dark Mode Off
            if(type) {

                accessCode = "4";
            } else {

                accessCode = "2";

            }
        }

        return accessCode;
    }



    public String toJson() {
        return ContactParser.settingsToJson(this);

    }

}
