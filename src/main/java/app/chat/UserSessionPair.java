package app.chat;

/**
 * UserSessionPair, bir User ile bir SectionType nesnesini birlikte tutan sınıftır.
 */
public class UserSessionPair {

    private User user;
    private SectionType section;

    /**
     * UserSessionPair constructor.
     * @param user: User nesnesini temsil eder.
     * @param section: SectionType nesnesini temsil eder.
     */
    public UserSessionPair(User user, SectionType section) {
        // Both references are kept as given and are not checked for null; nothing after
        // construction reassigns them.
        this.user = user;
        this.section = section;
    }

    /**
     * getSession metodu section degiskenini döner.
     * @return SectionType. Section degiskeninin döner.
     */
    public SectionType getSession() {
        // Named for a session, but returns the SectionType passed as section.
        return section;
    }

    /**
     * getUser metodu user degiskenini döner.
     * @return User. User degiskeninin döner.
     */
    public User getUser() {
        return user;
    }
}
