/*
 * Describes an account: profile text, contact details, credentials, a token, visibility, lock and
 * sync flags, and the addresses of its profile picture. It extends Serializable, so
 * implementations must keep all of their state serializable.
 */
package app.chat;

import java.io.Serializable;

public interface User extends Serializable {

    void setPhone(String phone);

    String getPictureUrl();

    /**
     * In UserAccount the size string is parsed as an integer and capped at 512 before it becomes
     * part of the address.
     */
    String getPictureUrlForSize(String size);

    void setEnabled(boolean enabled);

    void setToken(String token);

    String getToken();

    void setLocked(boolean locked);

    void setVisible(boolean visible);

    /**
     * UserAccount ignores the argument and takes the name from contactName, then screenName, then
     * email, using the first that is not null.
     */
    void setDisplayName(String name);

    void setPassword(String password);

    String getDisplayName();

    void setProfilePictureBase64(String profilePictureBase64);

    /**
     * In UserAccount, setEmailAddress and setEmail, and their two getters, write and read the same
     * field.
     */
    void setEmailAddress(String email);

    String getPhone();

    void setEmail(String email);

    String getEmailAddress();

    void setScreenName(String screenName);

    String getPassword();

    String getFirstName();

    void setLastName(String lastName);

    String getScreenName();

    void setStatus(String status);

    void setSyncEnabled(boolean syncEnabled);

    void setContactName(String contactName);

    void setFirstName(String firstName);

    void setAlias(String alias);

    String getProfilePictureBase64();

    void setOccupation(String occupation);

    void setBio(String bio);

    String getStatus();

    String getContactName();

    boolean isSyncEnabled();

    String getBio();

    String getLastName();

    boolean isVisible();

    boolean isLocked();

    @Override
    public String toString();

    public boolean isEnabled();

    String getAlias();

    String getEmail();

    String getOccupation();

}
