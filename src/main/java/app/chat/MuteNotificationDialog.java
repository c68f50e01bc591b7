/*
 * Lets the user mute one conversation's notifications for 8 hours, a week or a year, with a
 * checkbox saved as the shownotification flag. showMuteDialog puts the conversation id and a
 * Parcelable listener in the arguments. onCreate reads them, loads the conversation's ChatSettings
 * from the encrypted database and preselects an option. OK writes the end time and the flag to the
 * database and to the cached Conversation, then reports to the listener. The static helpers read
 * or clear the stored end time from outside the dialog.
 */
package app.chat;

import androidx.appcompat.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;

import java.util.Calendar;
import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;

import androidx.fragment.app.FragmentManager;

import com.melvarex.dev.R;

public class MuteNotificationDialog extends BaseDialogFragment2 {

	private static final String TAG = MuteNotificationDialog.class.getName();

	private View dialogView;

	/**
	 * Row index into mute_notification_time_list. It stays 0 when no end time is stored, and it is
	 * what OK applies if the user never taps a row.
	 */
	private int selectedOption = 0;
	private CheckBox checkBox;

	private AlertDialog dialog;

	private Context context;

	private String conversationId;

	private MuteNotificationListener listener;

	public static MuteNotificationDialog showMuteDialog(final FragmentManager fm, final String tag, final String conversationId, final MuteNotificationListener listener) {
		final Bundle args = new Bundle();
		args.putString("cid", conversationId);
		args.putParcelable("muteNotificationsAlertDialogListener", listener);
		final MuteNotificationDialog dialog = new MuteNotificationDialog();
		dialog.setArguments(args);
		if (!dialog.isShown()) {
			dialog.show(fm, TAG);
		}
		return dialog;
	}

	/**
	 * Returns the stored mute end time in epoch milliseconds. It returns null when none is stored
	 * or when any step throws, including a missing settings row, because getSilent on a null
	 * ChatSettings throws.
	 */
	public static Long getSilentUntil(Context context, String conversationId) {
		try {
			final User account = ChatManager.getInstance().getLoggedUser();
			final SQLiteDatabase db = ChatDatabase.getInstance(context).getWritableDatabase(account.getPassword());

			ChatSettings chatSettings = ChatDatabase.getInstance(context).getChatSettingsByCid(db, conversationId);
			Long silentUntil = chatSettings.getSilent();
			return silentUntil;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Clears the end time and sets shownotification to "1" in the database first, then mirrors
	 * both on the cached Conversation. If the conversation isn't found, setSilent throws and the
	 * catch only logs it, so the database change still stands.
	 */
	public static void stopSilentTime(Context context, String conversationId) {
		final Conversation gi = ChatManager.getInstance().getGroupHandler().getConversation(conversationId);
		final User account = ChatManager.getInstance().getLoggedUser();
		final SQLiteDatabase db = ChatDatabase.getInstance(context).getWritableDatabase(account.getPassword());
		long insertResult = ChatDatabase.getInstance(context).updateChatSettings(db, conversationId, "silent", null);
		long insertResult1 = ChatDatabase.getInstance(context).updateChatSettings(db, conversationId, "shownotification", "1");

		try {
			gi.setSilent(null);
			// The Conversation's creator name is set to the same flag string that was written to
			// shownotification.
			gi.setCreatorName("1");
			// onMessageDeleted is the hook used here to hand the changed conversation to the
			// conversations listener; the string argument identifies this caller.
			ChatManager.getInstance().getGroupHandler().getConversationsListener().onMessageDeleted(gi, "from_stop_silent_time");
		} catch (Exception e) {
			Log.e(TAG, "stopSilentTime: conversation is null " + e.getMessage());
			e.printStackTrace();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs before onCreateDialog, so the view, the checkbox and selectedOption
		// prepared here are ready when the builder uses them.
		context = getActivity();
		//inflate the view
		dialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_mute_notifications_alert_dialog, null, false);
		//init the checkbox
		checkBox = dialogView.findViewById(R.id.checkbox);

		//get args
		conversationId = getArguments().getString("cid");
		listener = getArguments().getParcelable("muteNotificationsAlertDialogListener");

		//init fields
		final User account = ChatManager.getInstance().getLoggedUser();
		final SQLiteDatabase db = ChatDatabase.getInstance(context).getWritableDatabase(account.getPassword());


		ChatSettings chatSettings = ChatDatabase.getInstance(context).getChatSettingsByCid(db, conversationId);

		// Unchecked is the default. The box also stays unchecked when no end time is stored or
		// when the flag is neither "0" nor "1".
		checkBox.setChecked(false);
		if (chatSettings != null) {
			Long silentUntil = chatSettings.getSilent();

			// The option is inferred from the stored end time. Ending today maps to 0,
			// Clock.isNextWeek maps to 1, and anything else maps to 2.
			if (silentUntil != null) {
				// Example: an end time of 21:00 today gives 0. An 8-hour mute set at 20:00 ends at
				// 04:00 tomorrow, so isToday is false and the dialog reopens on 1 or 2.
				if (DateUtils.isToday(silentUntil)) {
					selectedOption = 0;
				} else if (Clock.isNextWeek(silentUntil)) {
					selectedOption = 1;
				} else {
					selectedOption = 2;
				}
				if (chatSettings.getShowNotification().equals("0")) {
					checkBox.setChecked(false);
				} else if (chatSettings.getShowNotification().equals("1")) {
					checkBox.setChecked(true);
				}
			}
		}
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		dialog = new AlertDialog.Builder(context).setView(dialogView).setTitle(R.string.mute_notification_dialog_title).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				if (selectedOption != -1) {
					// onMuteChosen(true) fires before the new end time is written; onMuteUntil
					// follows at the end of applySilentDuration.
					listener.onMuteChosen(true);
					applySilentDuration(selectedOption);
				} else {
					listener.onMuteChosen(false);
				}
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dismiss();
			}
		}).setSingleChoiceItems(R.array.mute_notification_time_list, selectedOption, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// Only records the tapped row; nothing is saved until OK is pressed.
				selectedOption = which;
			}
		}).create();
		return dialog;
	}

	/**
	 * Computes the end time from now, writes it and the checkbox flag to the conversation's
	 * settings, mirrors both on the cached Conversation, then passes the end time to the listener.
	 */
	private void applySilentDuration(int index) {
		final Date date = new Date();
		final Calendar c = Calendar.getInstance();
		// Example: at 10:00, index 0 gives 18:00 the same day. An index outside 0 to 2 matches no
		// case, so the end time stays at the current instant.
		switch (index) {
			case 0:// 8saat
				c.setTime(date);
				c.add(Calendar.HOUR, 8);
				break;
			case 1:// bir hafta
				c.setTime(date);
				// Adding one WEEK_OF_MONTH moves the date seven days ahead and carries into the
				// next month when needed.
				c.add(Calendar.WEEK_OF_MONTH, 1);
				break;
			case 2:// bir yıl
				c.setTime(date);
				c.add(Calendar.YEAR, 1);
				break;
		}
		final Date result = c.getTime();
		final long millis = result.getTime();
		final User account = ChatManager.getInstance().getLoggedUser();
		final SQLiteDatabase db = ChatDatabase.getInstance(context).getWritableDatabase(account.getPassword());
		long insertResult = ChatDatabase.getInstance(context).updateChatSettings(db, conversationId, "silent", millis);
		String isChecked = "0";
		if (checkBox.isChecked()) {
			//"Bildirimleri göster seçeneğinin işaretli olması durumunda"
			isChecked = "1";
		} else {
			isChecked = "0";
		}
		long showNotificationResult = ChatDatabase.getInstance(context).updateChatSettings(db, conversationId, "shownotification", isChecked);
		Conversation gi = ChatManager.getInstance().getGroupHandler().getConversation(conversationId);
		// Without a cached conversation, only the database holds the new values; the listener
		// below is still called.
		if (gi != null) {
			try {
				gi.setSilent(millis);
				gi.setCreatorName(isChecked);
				ChatManager.getInstance().getGroupHandler().getConversationsListener().onMessageDeleted(gi, "from_set_silent_time");
			} catch (Exception e) {
				Log.d(TAG, "set silent time conversation null " + e.getMessage());
				e.printStackTrace();
			}
		}

		listener.onMuteUntil(millis);
	}
}
