package app.chat;

import java.io.Serializable;

/**
 * Serializable so it can be carried in a Bundle; receives the clicked URL (onStringResult), and in
 * the links list the position and message id of a link whose message is to be shown.
 */
public interface LinkClickListener extends StringCallback3, Serializable {
	default void onLinkClick(int position, String messageId) {
	}
}
