package app.chat;

/**
 * A section title row ("Sohbetler", "Kişiler", ...) in a mixed list.
 */
public class HeaderItem {
    private final String title;

    public HeaderItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
