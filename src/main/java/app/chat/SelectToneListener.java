/*
 * Parcelable callback read from SelectToneDialog's arguments; it receives the chosen tone title.
 */
package app.chat;

import android.os.Parcelable;

public interface SelectToneListener extends Parcelable {
	void onToneSelected(String tone);
}
