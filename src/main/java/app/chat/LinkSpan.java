/*
 * A clickable span whose tap passes its link field to the listener only when the link starts with
 * "http". The link is assigned after construction and must be non-null before a click.
 */
package app.chat;

import android.text.style.ClickableSpan;
import android.view.View;

public class LinkSpan extends ClickableSpan {
    public LinkClickListener callback;
    public String link;

    public LinkSpan(LinkClickListener stringCallback) {
        callback = stringCallback;
    }

    @Override
    public void onClick(View textView) {
        handleLink(link);
    }

    public void handleLink(String linkUrl) {
        // Only web links are forwarded; mentions and hashtags are ignored.
        if(linkUrl.startsWith("http")) {
            callback.onStringResult(linkUrl);
        } else if (linkUrl.startsWith("@")) {
        } else if(linkUrl.startsWith("#")) {
        }
    }
}
