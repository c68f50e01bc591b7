package app.chat;

import java.io.Serializable;

/**
 * Serializable holder for notification text. The header can be set but has no getter here, so only
 * subtitle, body, footer and tag can be read back.
 */
public class NotificationContent implements Serializable {

    private String header;
    private String subtitle;
    private String body;
    private String footer;
    private String tag;

    public void setHeader(String header) {
        this.header = header;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /** For a temporarily forwarded file: the temporary group's id (the subtitle). */
    public String getId() {
        return subtitle;
    }

    /** For a temporarily forwarded file: the temporary group's public key (the body). */
    public String getPublicKey() {
        return body;
    }

    /**
     * For a temporarily forwarded file: the temporary group's private key (the footer), which the
     * file owner carries in its occupation slot.
     */
    public String getDisplayName() {
        return footer;
    }
}
