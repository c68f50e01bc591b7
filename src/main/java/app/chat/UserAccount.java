package app.chat;

import android.net.Uri;

import java.io.Serializable;

/**
 * Kullanıcı bilgilerini tutan sınıf.
 */
public class UserAccount implements User, Serializable, Comparable {

    /**
     * email backs both the email and emailAddress accessors, so setting either one changes the
     * other.
     */
    String alias;
    String email;
    String phone;
    String password;
    String screenName;
    String status;
    boolean syncEnabled;
    boolean enabled;
    String lastName;
    String firstName;
    String profilePictureBase64;
    String contactName;
    String displayName;
    String occupation;
    String bio;
    String token;
    boolean visible;
    boolean locked;

    @Override
    public int compareTo(Object o) {
        // Orders by email address only. o must be a User, otherwise the cast throws
        // ClassCastException; two accounts with the same address compare as equal.
        return this.compareEmailAddress((User)o);
    }

    /**
     * Leaves every field null or false, including displayName, until something sets it.
     */
    public UserAccount() {
    }

    /**
     * setEmail must run before setDisplayName: with contactName and screenName still null, the
     * display name falls back to this email.
     */
    public UserAccount(String emailAddress) {
        this.setEmail(emailAddress);
        this.setDisplayName(emailAddress);
    }

    /**
     * UserAccount constructor-u.
     * @param screenName String yapısındaki nick ismi.
     * @param phone String yapısındaki telefon numarası.
     * @param email String yapısındaki mail adresi.
     * @param status String yapısındaki durum (status) değeri.
     * @param pass String yapısındaki şifre (password) değeri.
     */
    public UserAccount(String screenName, String phone, String email, String profilePictureBase64, String status, String lastName,
                       String firstName, String pass) {
        this.screenName = screenName;
        this.phone = phone;
        this.email = email;
        this.profilePictureBase64 = profilePictureBase64;
        this.status = status;
        this.lastName = lastName;
        this.firstName = firstName;
        this.password = pass;
        // Called last so the fallback reads the fields set above: contactName is still null here,
        // so screenName wins, or email if screenName is null.
        this.setDisplayName("test");

    }

    public UserAccount(String email, String displayName) {
        // Order matters here too: email is set first so the display name can fall back to it.
        this.setEmailAddress(email);
        this.setDisplayName(displayName);
        this.setProfilePictureBase64("");
    }

    /**
     * isEnabled metodu enabled değişkenini döner.
     * @return boolean tipinde sonuç döner.
     */
    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * metot enabled değişkeninin değerini değiştirmek için kullanılır.
     * @param enabled boolean tipinde değer.
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String getPictureUrlForSize(String s) {
        try {
            // Caps the requested size at 512: "1024" becomes "512", "64" stays "64". A non-numeric
            // size throws NumberFormatException, which is caught below and yields an empty string.
            s = String.valueOf(Math.min(Integer.parseInt(s), 512));
            // The leading path segments come from the logged-in user; only this.getEmail() is
            // taken from this account.
            User user = ChatManager.getInstance().getLoggedUser();
            String token = user.getToken();
            // appendPath encodes each segment, and the segments form the path in the order
            // appended. Any exception on the way, such as a null logged user, is caught below.
            return Uri.parse(Config.getServerUrl()).buildUpon()
                    .appendPath("picture")
                    .appendPath(Crypto.encode(user.getLastName()))
                    .appendPath(user.getFirstName())
                    .appendPath(user.getEmailAddress())
                    .appendPath(this.getEmail())
                    .appendPath(s)
                    .appendPath("android")
                    .appendPath(token).build().toString();
        }catch (Exception ex){
            ex.printStackTrace();
            // Every failure ends here, so callers get either a full URL or an empty string, never
            // an exception.
            return "";
        }
    }

    @Override
    public String getPictureUrl() {
        // Same path as getPictureUrlForSize with the size fixed at "100", which skips the parse
        // and the 512 cap.
        try {
            User user = ChatManager.getInstance().getLoggedUser();
            String token = user.getToken();
            return Uri.parse(Config.getServerUrl()).buildUpon()
                    .appendPath("picture")
                    .appendPath(Crypto.encode(user.getLastName()))
                    .appendPath(user.getFirstName())
                    .appendPath(user.getEmailAddress())
                    .appendPath(this.getEmail())
                    .appendPath("100")
                    .appendPath("android")
                    .appendPath(token).build().toString();
        }catch (Exception ex){
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * setDisplayName metodu displayName değişkenini contactName,
     * yoksa screenName, o da yoksa email değerine eşitler.
     * @param name kullanılmaz.
     */
    @Override
    public void setDisplayName(String name) {
        // Precedence is contactName, then screenName, then email; only null counts as missing, so
        // an empty contactName still wins. The result is not refreshed when those fields change
        // later, so call this again after setting them.
        String results = contactName;
        if (results == null) {
            results = screenName;
            if (results == null) {
                results = email;
            }
        }
        this.displayName = results;
    }

    /**
     * getDisplayName metodu displayName değişkenini döner.
     * @return String tipinde sonuç döner.
     */
    @Override
    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * metot email değerini değiştirir.
     * @param email String tipinde değere sahiptir.
     */
    @Override
    public void setEmail(String email){
        this.email=email;
    }

    /**
     * metot email değerini döner.
     * @return sonuç String tipindedir.
     */
    @Override
    public String getEmail(){
        return this.email;
    }

    /**
     * getPassword metodu password değerini döner.
     * @return String tipinde sonuç döner.
     */
    @Override
    public String getPassword() {
        return password;
    }

    /**
     * setPassword metodu password değerini değiştirir.
     * @param password String tipinde değere sahiptir.
     */
    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * setFirstName metodu firstName değerini değiştirir.
     * @param firstName String tipinde değere sahiptir.
     */
    @Override
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * getFirstName metodu firstName değerini döner.
     * @return String tipinde sonuç döner.
     */
    @Override
    public String getFirstName() {
        return firstName;
    }

    /**
     * setLastName metodu lastName değerini değiştirir.
     * @param lastName String tipinde değere sahiptir.
     */
    @Override
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * getLastName metodu lastName değerini döner.
     * @return String tipinde sonuç döner.
     */
    @Override
    public String getLastName() {
        return lastName;
    }

    /**
     * setSyncEnabled metodu size gönderilen durum değerine göre
     * senkronize edilip edilmemesi değerini değiştirir.
     * @param syncEnabled boolean tipinde değere sahiptir.
     */
    @Override
    public void setSyncEnabled(boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }

    /**
     * isSyncEnabled metodu senkronize edilmek veya edilmemesini döner.
     * @return boolean tipinde sonuç döner.
     */
    @Override
    public boolean isSyncEnabled() {
        return syncEnabled;
    }

    /**
     * metot phone değerini değiştirir.
     * @param phone String tipinde değere sahiptir.
     */
    @Override
    public void setPhone(String phone){
        this.phone=phone;
    }

    /**
     * getPhone metodu phone değerini döner.
     * @return String tipinde sonuç döner.
     */
    @Override
    public String getPhone(){
        return this.phone;
    }

    /**
     * setEmailAddress metodu size gönderilen email değerini
     * email değişkenine aktarır.
     * @param emailAddress String tipinde değer.
     */
    @Override
    public void setEmailAddress(String emailAddress){
        this.email=emailAddress;
    }

    /**
     * getEmailAddress metodu email değerini döner.
     * @return String tipinde sonuç döner.
     */
    @Override
    public String getEmailAddress(){
        return this.email;
    }

    /**
     * metot screenName değerini değiştirir
     * @param screenName String tipinde değişkene sahiptir.
     */
    @Override
    public void setScreenName(String screenName){
        this.screenName=screenName;
    }

    /**
     * getScreenName metodu screenName değerini döner.
     * @return String tipinde sonuç döner.
     */
    @Override
    public String getScreenName(){
        return this.screenName;
    }

    /**
     * setProfilePictureBase64 metodu size gönderilen base64 değerini
     * profilePictureBase64 değişkenine aktarır.
     * @param profilePictureBase64 String tipinde değer.
     */
    @Override
    public void setProfilePictureBase64(String profilePictureBase64) {
        this.profilePictureBase64 = profilePictureBase64;
    }

    /**
     * getProfilePictureBase64 metodu profilePictureBase64 değerini döner.
     * @return String tipinde sonuç döner.
     */
    @Override
    public String getProfilePictureBase64() {
        return profilePictureBase64;
    }

    /**
     * setStatus metodu status değişkenini değiştirir.
     * @param status String tipinde değere sahiptir.
     */
    @Override
    public void setStatus(String status){
        this.status=status;
    }

    /**
     * getStatus metodu status değişkenini döner.
     * @return String tipinde sonuç döner.
     */
    @Override
    public String getStatus(){
        return this.status;
    }

    /**
     * setContactName metodu size gönderilen değeri
     * contactName değişkenine aktarır.
     * @param contactName String tipinde değer.
     */
    @Override
    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    /**
     * getContactName metodu contactName değişkenini döner.
     * @return String tipinde sonuç döner.
     */
    @Override
    public String getContactName() {
        return this.contactName;
    }

    /**
     * setAlias metodu size gönderilen alias değerini
     * alias değişkenine aktarır.
     * @param alias String tipinde değer.
     */
    @Override
    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * getAlias metodu alias değişkenini döner.
     * @return String tipinde sonuç döner.
     */
    @Override
    public String getAlias() {
        return this.alias;
    }

    /**
     * getOccupation metodu occupation değerini döner.
     * @return String tipinde sonuç döner.
     */
    @Override
    public String getOccupation() {
        return occupation;
    }

    /**
     * metot occupation değerini değiştirir.
     * @param occupation String tipinde değere sahiptir.
     */
    @Override
    public void setOccupation(String occupation) {
        this.occupation = occupation;
    }

    /**
     * getBio metodu bio değerini döner.
     * @return String tipinde sonuç döner.
     */
    @Override
    public String getBio() {
        return bio;
    }

    /**
     * metot bio değerini değiştirir.
     * @param bio String tipinde değere sahiptir.
     */
    @Override
    public void setBio(String bio) {
        this.bio = bio;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Helper function
     */
    private static int compareStrings(String s1, String s2) {
        // Collapses String.compareTo to -1, 0 or 1. s1 and s2 must be non-null; either null throws
        // NullPointerException.
        return (s1.compareTo(s2) < 0) ? -1 : ((s1.compareTo(s2) > 0) ? 1 : 0);
    }
    /**
     * Kullanıcıları email adresine göre sıralamak için karşılaştırma yapar.
     */
    public int compareEmailAddress(User c)
    {
        // Case-sensitive and by UTF-16 code unit, so "b@x" sorts after "A@x".
        return compareStrings( this.getEmailAddress(), c.getEmailAddress() );
    }

    /**
     * Mevcut değerlerin stringe çevrilmesini sağlayan metot.
     * @return String tipinde değerler döndürür.
     */
    @Override
    public String toString(){
        // Lists only some fields; firstName, lastName, alias and token are left out.
        return "YildizUser{"+
                "  email='" + email+ '\'' +
                "  phone='" + phone + '\'' +

                ", screenName='" + screenName + '\'' +
                ", status='" + status + '\'' +
                ", senkronizeEdilsinMi='" + syncEnabled + '\'' +
                ", pass='" + (password == null ? null : "****") + '\'' +

                ", contactName='" + contactName + '\'' +
                ", profilePictureBase64='" + profilePictureBase64 + '\'' +
                '}';
    }

}
