/*
 * Parcelable so MuteNotificationDialog can carry it in its argument Bundle.
 */
package app.chat;

import android.os.Parcelable;

public interface MuteNotificationListener extends Parcelable {
	void onMuteChosen(boolean flag);

	void onMuteUntil(Long millis);
}
