/*
 * Shows an alert, which can't be cancelled, saying the phone number is already used. Its one
 * button opens AddPhoneActivity and passes the logged-in user as the "user" extra.
 */
package app.chat;

import androidx.appcompat.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.melvarex.dev.R;
import com.melvarex.dev.ui.login.activities.AddPhoneActivity;

public class AlreadyUsedPhoneDialog extends BaseDialogFragment2 {

	private Context context;

	public static void showAlreadyUsed(final FragmentManager fm, final String tag) {
		final AlreadyUsedPhoneDialog dialog = new AlreadyUsedPhoneDialog();
		if (!dialog.isShown()) {
			dialog.setCancelable(false);
			dialog.show(fm, tag);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The context is taken in onCreate, which runs before onCreateDialog, so the builder and
		// the button lambda both have an activity to use.
		context = getActivity();
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final Dialog dialog = new AlertDialog.Builder(context)
				.setMessage(R.string.sms_verification_phone_already_used)
				.setNegativeButton(R.string.confirm, (dialogInterface, which) -> {
					final Intent intent = new Intent(context, AddPhoneActivity.class);
					intent.putExtra("user", ChatManager.getInstance().getLoggedUser());
					context.startActivity(intent);
				})
				.create();
		return dialog;
	}
}
