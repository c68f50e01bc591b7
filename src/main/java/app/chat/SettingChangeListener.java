/*
 * Serializable callback for a setting change, given the user, table name and typed value.
 */
package app.chat;

import java.io.Serializable;

public interface SettingChangeListener<T> extends Serializable {
	void onSettingChanged(User user, String table, T value);
}
