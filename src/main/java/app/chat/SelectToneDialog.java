/*
 * Lets the user pick a notification sound for one conversation from the device's notification
 * tones, with the app's bundled sound always first. onCreate reads the conversation id and a
 * Parcelable listener from the arguments, lists the tones, resolves a display name and preselects
 * the stored tone. Tapping a row plays a preview through a single MediaPlayer. OK saves the tone
 * to the database and the cached Conversation, reports the title and creates a notification
 * channel for it. Dismissing the dialog stops any preview.
 */
package app.chat;

import androidx.appcompat.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import net.sqlcipher.database.SQLiteDatabase;

import androidx.fragment.app.FragmentManager;

import com.melvarex.dev.R;

public class SelectToneDialog extends BaseDialogFragment2 {

	/**
	 * An android.resource URI for the raw resource new_sound, built from the R class's package, so
	 * it follows that package name.
	 */
	public static final Uri defaultTone = Uri.parse("android.resource://" + R.class.getPackage().getName() + "/raw/new_sound");

	private String conversationId;
	private Context context;
	private AlertDialog dialog;
	private MediaPlayer mediaPlayer;

	public static SelectToneDialog showToneDialog(final FragmentManager fm, final String tag, final String conversationId, SelectToneListener listener) {
		final Bundle args = new Bundle();
		args.putString("cid", conversationId);
		args.putParcelable("selectTuneAlertDialogListener", listener);

		final SelectToneDialog dialog = new SelectToneDialog();
		dialog.setArguments(args);
		if (!dialog.isShown()) {
			dialog.show(fm, tag);
		}
		return dialog;
	}

	private SelectToneListener listener;

	/**
	 * Position in toneTitles. 0 is always the bundled sound, and it is also the fallback when the
	 * stored tone's title is not found.
	 */
	private int selectedIndex = 0;

	/**
	 * Maps each title to its URI. A title the system lists twice leaves one map entry holding the
	 * later URI, while toneTitles holds it twice.
	 */
	private HashMap<String, Uri> toneUris;

	private ArrayList<String> toneTitles;

	private String displayName;

	private User user;

	private ChatGroup contact;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		conversationId = getArguments().getString("cid");
		listener = getArguments().getParcelable("selectTuneAlertDialogListener");
		// toneTitles must exist and context must be set before loadTones, which appends to the
		// list and queries through context.
		toneTitles = new ArrayList<>();
		toneUris = loadTones();
		// An id containing "@" is treated as a user account and anything else as a group. An
		// unknown account falls back to the id as the name, but an unknown group or a null sender
		// or factory leaves displayName null, and that null is later passed to createChannel.
		if (conversationId.contains("@")) {
			ContactStore messageSender = ChatManager.getInstance().getMessageSender();
			if (messageSender != null) {
				this.user = messageSender.findAccount(conversationId);
				if (user != null) {
					this.displayName = user.getDisplayName();
				} else {
					this.displayName = conversationId;
				}
			}

		} else {
			final GroupManager messageFactory = ChatManager.getInstance().getMessageFactory();
			if (messageFactory != null) {
				this.contact = messageFactory.getGroup(conversationId);
				if (contact != null) {
					this.displayName = contact.getName();
				}
			}
		}
		final User account = ChatManager.getInstance().getLoggedUser();
		final SQLiteDatabase db = ChatDatabase.getInstance(context).getWritableDatabase(account.getPassword());
		ChatSettings chatSettings = ChatDatabase.getInstance(context).getChatSettingsByCid(db, conversationId);
		if (chatSettings != null) {
			String toneString = chatSettings.getTone();
			if (toneString != null) {
				final Uri toneUri = Uri.parse(toneString);
				final Ringtone r = RingtoneManager.getRingtone(context, toneUri);
				// Matching is done by title, not by URI. The last equal title wins, and
				// selectedIndex stays 0 if no title matches.
				for (int j = 0; j < toneTitles.size(); j++) {
					if (toneTitles.get(j).equals(r.getTitle(context))) {
						selectedIndex = j;
					}
				}
			}
		}
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {

		dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.tune_notification)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						saveTone();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();
					}
				})
				.setSingleChoiceItems(toneTitles.toArray(new String[toneTitles.size()]), selectedIndex, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// The index is recorded before playback, so a preview that fails still
						// leaves this row selected for OK.
						selectedIndex = which;
						try {
							// Row 0 plays defaultTone directly; the other rows find their URI
							// through their title.
							if (which == 0) {
								playPreview(defaultTone);
							} else {
								final String title = toneTitles.get(which);
								final Uri uri = toneUris.get(title);
								playPreview(uri);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				})
				.create();

		return dialog;
	}

	/**
	 * Builds the URL to store, writes it with shownotification "1", updates the cached
	 * Conversation, then tells the listener and creates the channel.
	 */
	private void saveTone() {
		String customUrl;
		String toneTitle;
		if (selectedIndex == 0) {
			final Uri uri = defaultTone;
			customUrl = uri.toString();
			Log.d("@@@@", uri.toString());
			toneTitle = "Varsayılan Uygulama Sesi";
		} else {
			final Uri uri = toneUris.get(toneTitles.get(selectedIndex));
			Log.d("@@@@", uri.toString());
			String cleanUrl;
			if (uri.toString().contains("?")) {
				int queryIndex = uri.toString().indexOf("?");
				cleanUrl = uri.toString().substring(0, queryIndex);
			} else {
				cleanUrl = uri.toString();
			}
			customUrl = cleanUrl;
			toneTitle = toneTitles.get(selectedIndex);
		}

		final User account = ChatManager.getInstance().getLoggedUser();
		final SQLiteDatabase db = ChatDatabase.getInstance(context).getWritableDatabase(account.getPassword());
		long insertResult = ChatDatabase.getInstance(context).updateChatSettings(db, conversationId, "tone", customUrl);
		long insertResult1 = ChatDatabase.getInstance(context).updateChatSettings(db, conversationId, "shownotification", "1");

		final Conversation gi = ChatManager.getInstance().getGroupHandler().getConversation(conversationId);
		if (gi != null) {
			try {
				// statusText holds the previous tone URL. When one was set, channels whose ids
				// start with the conversation id are deleted before a new channel is created at
				// the end.
				if(gi.getStatusText()!=null){
					NotificationChannelManager.getInstance(context).deleteChannelsWithPrefix(conversationId);
				}
				// The cached conversation keeps the new tone URL in statusText and the flag "1" in
				// creatorName.
				gi.setStatusText(customUrl);
				gi.setCreatorName("1");
				ChatManager.getInstance().getGroupHandler().getConversationsListener().onMessageDeleted(gi, "from_set_tune");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		listener.onToneSelected(toneTitle);
		
		// Runs whether or not the conversation was cached, and only after the listener has been
		// called.
		NotificationChannelManager.getInstance(context).createChannel(conversationId,displayName,customUrl);
	}

	/**
	 * stopPreview runs first so that only one MediaPlayer exists. prepare blocks until the source
	 * is ready and can throw IOException, which the row click handler catches.
	 */
	private void playPreview(final Uri uri) throws IOException {
		stopPreview();
		AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioAttributes(audioAttributes);
		mediaPlayer.setDataSource(context, uri);
		mediaPlayer.prepare();
		mediaPlayer.start();
	}

	private void stopPreview() {
		if (mediaPlayer != null) {
			try {
				mediaPlayer.stop();
				mediaPlayer.release();
				// Nulling the field lets the next stopPreview skip a player that has already been
				// released.
				mediaPlayer = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		// Stops a playing preview whenever the dialog closes, whether by OK, by Cancel or by other
		// dismissal.
		stopPreview();
		super.onDismiss(dialog);
	}

	/**
	 * Builds the title-to-URI map: the bundled sound first under its fixed title, then each row of
	 * the notification tone cursor in cursor order. Each title is appended to toneTitles as it
	 * goes, so toneTitles must be non-null before this is called.
	 */
	public HashMap<String, Uri> loadTones() {
		final RingtoneManager ringtoneManager = new RingtoneManager(context);
		ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
		final Cursor cursor = ringtoneManager.getCursor();
		final HashMap<String, Uri> toneUris = new LinkedHashMap<>();
		toneUris.put("Varsayılan Uygulama Sesi", defaultTone);
		toneTitles.add("Varsayılan Uygulama Sesi");

		while (cursor.moveToNext()) {
			String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
			// getRingtoneUri takes the cursor position, which matches the row that was just read.
			toneUris.put(title, ringtoneManager.getRingtoneUri(cursor.getPosition()));
			toneTitles.add(title);
		}
		return toneUris;
	}
}
