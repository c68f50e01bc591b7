package app.chat;

import java.io.Serializable;

/**
 * Serializable so it can be carried in a Bundle; receives the URL.
 */
public interface LinkClickListener extends Serializable {
	void onLinkClick(String url);
}
