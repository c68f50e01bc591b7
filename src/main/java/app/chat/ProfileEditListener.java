package app.chat;

/**
 * Contract for the host context. Each sheet calls one method when its value is saved.
 */
public interface ProfileEditListener
{
    public void updateUsername(String username);
    public void updateStatus(String status);
    public void updatePhone(String phone);
}
