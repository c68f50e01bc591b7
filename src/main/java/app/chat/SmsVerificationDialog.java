/*
 * Shows a dialog, which can't be cancelled, where the user enters an SMS code for a phone number,
 * with a countdown before the code can be resent. showSmsDialog stores the phone, the remaining
 * seconds as a string, an isTimeError flag and a Parcelable callback in the arguments, and
 * onCreate parses them. onCreateDialog inflates the layout, binds the views and runs setupContent,
 * which fills in the texts, starts the countdown and wires the OTP input to
 * ChatManager.verifySmsCode. When the countdown ends, the resend control calls
 * ChatManager.setPhone and restarts the countdown with the returned seconds. A verified code saves
 * the phone and finishes the host activity.
 */
package app.chat;

import androidx.appcompat.app.AlertDialog;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.mukesh.OnOtpCompletionListener;
import com.mukesh.OtpView;

import net.sqlcipher.database.SQLiteDatabase;

import com.melvarex.dev.R;

public class SmsVerificationDialog extends BaseDialogFragment2 {

	private ProgressBar progressBar;
	private View view;

	public interface SmsVerifiedListener extends Parcelable {
		void onVerified(String phone);
	}

	private Context context;
	private TextView phoneView;
	private TextView descriptionView;
	private TextView resendTimeView;
	private OtpView otpView;

	private AlertDialog.Builder builder;

	private ConstraintLayout resendView;

	private String phoneNumber;
	private String description;

	/**
	 * Remaining wait in milliseconds. It is set from the seconds argument and replaced by each
	 * resend response before a new countdown starts.
	 */
	private long timeLeftMillis;
	/**
	 * When true, the dialog explains a time limit instead of showing the phone, hides the phone
	 * line and adds a Cancel button.
	 */
	private boolean isTimeError;

	private SmsVerifiedListener callback;

	private CountDownTimer timer;

	public static SmsVerificationDialog showSmsDialog(final FragmentManager fm, final String tag, final String phone, final String timeLeft, final boolean isTimeError, final SmsVerifiedListener callback) {
		final Bundle args = new Bundle();
		args.putString("phoneNumber", phone);
		args.putString("seconds", timeLeft);
		args.putBoolean("isTimeError", isTimeError);
		args.putParcelable("onSmsVerificationCallback", callback);

		final SmsVerificationDialog dialog = new SmsVerificationDialog();
		dialog.setArguments(args);
		if (!dialog.isShown()) {
			dialog.setCancelable(false);
			dialog.show(fm, tag);
		}
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		//args
		phoneNumber = getArguments().getString("phoneNumber");
		// Example: "90" gives 90000 ms. A missing or non-numeric value makes parseLong throw
		// NumberFormatException here.
		timeLeftMillis = Long.parseLong(getArguments().getString("seconds")) * 1000L;
		isTimeError = getArguments().getBoolean("isTimeError");
		callback = getArguments().getParcelable("onSmsVerificationCallback");
	}

	private void startCountdown() {
		// Ticks every second with the remaining time. When it ends, the resend control becomes
		// usable and the time label is hidden. Each call replaces the timer field, and onDestroy
		// cancels the timer held there.
		timer = new CountDownTimer(timeLeftMillis, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				String timeText = Clock.formatDuration(millisUntilFinished);
				resendTimeView.setText(timeText);
			}

			@Override
			public void onFinish() {
				enableResend();
				resendTimeView.setVisibility(View.GONE);
			}
		}.start();
	}

	private void updateDescription(final long timeLeftMillis) {
		if (isTimeError) {
			// The description is set once from the initial time left and does not follow the
			// countdown.
			description = getString(R.string.sms_verification_time_limit_description, Clock.formatDurationText(timeLeftMillis));
		} else {
			description = getString(R.string.sms_verification_description, phoneNumber);
		}
		descriptionView.setText(description);
	}

	private void setupContent() {
		if (isTimeError) {
			phoneView.setVisibility(View.GONE);
		} else {
			final String phone = getString(R.string.sms_verification_phone, phoneNumber);
			phoneView.setText(phone);
		}
		// time related
		//start countdown and disable resend if time left > 0
		if (timeLeftMillis > 0) {
			disableResend();
		}
		updateDescription(timeLeftMillis);
		// Runs even for 0 ms, and CountDownTimer then calls onFinish straight from start, so
		// resend is enabled at once.
		startCountdown();
		// focus otp
		otpView.requestFocus();

		otpView.setOtpCompletionListener(new OnOtpCompletionListener() {
			@Override
			public void onOtpCompleted(String otp) {
				// The spinner is shown for the request and hidden again by each outcome below.
				progressBar.setVisibility(View.VISIBLE);

				ChatManager.getInstance().verifySmsCode(otp, phoneNumber, new ChatManager.SmsCallback() {
					@Override
					public void onSuccess() {
						// Only while still attached to an activity: the phone is written to the
						// profile in the database and to the in-memory account, the callback is
						// told, and the host activity ends with RESULT_OK.
						if (getActivity() != null) {
							Toast.makeText(getActivity(), "SMS doğrulama başarılı", Toast.LENGTH_SHORT).show();
							final User account = ChatManager.getInstance().getLoggedUser();
							final SQLiteDatabase db = ChatDatabase.getInstance(getActivity()).getWritableDatabase(account.getPassword());
							ChatDatabase.getInstance(getActivity()).updateUserProfileField(db, "phone", phoneNumber);
							account.setPhone(phoneNumber);
							if (callback != null) {
								callback.onVerified(phoneNumber);
							}
							getActivity().setResult(Activity.RESULT_OK);
							getActivity().finish();
						}
						progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onCodeExpired() {
						Toast.makeText(getActivity(), "SMS kodunun süresi geçmiştir", Toast.LENGTH_SHORT).show();
						progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onCodeInvalid() {
						Toast.makeText(getActivity(), "SMS kodu hatalıdır", Toast.LENGTH_SHORT).show();
						progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onTooManyAttempts() {

						// Too many attempts only hides the spinner, with no message shown.
						progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onError(Exception e) {
						Toast.makeText(getActivity(), "Tekrar deneyiniz", Toast.LENGTH_SHORT).show();
						progressBar.setVisibility(View.GONE);
					}
				});
			}

		});
	}

	/**
	 * Makes the resend control clickable and opaque. A tap asks ChatManager.setPhone to send a new
	 * code, and the control is disabled until a later countdown ends.
	 */
	private void enableResend() {
		resendView.setClickable(true);
		resendView.setAlpha(1f);
		resendView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ChatManager.getInstance().setPhone(phoneNumber, new ChatManager.PhoneCallback() {
					@Override
					public void onSuccess(String seconds, String message) {
						// Example: seconds "60" restarts the countdown at 60000 ms, and its
						// onFinish re-enables resend.
						timeLeftMillis = Long.parseLong(seconds) * 1000L;
						startCountdown();
					}

					@Override
					public void onLimitReached(String message) {
						// onLimitReached and onBlocked start no countdown, so after the tap
						// disabled it, the control stays disabled for the rest of the dialog's
						// life.
						Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
					}

					@Override
					public void onRetryLater(String retryAfter, String message) {
						Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
						timeLeftMillis = Long.parseLong(retryAfter) * 1000L;
						startCountdown();
					}

					@Override
					public void onBlocked(String message) {
						Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
					}

					@Override
					public void onError(Exception e) {
						if (getActivity() != null) {
							Toast.makeText(getActivity(), "Tekrar deneyiniz", Toast.LENGTH_SHORT).show();
						}
						// On error, resend is re-enabled at once and the time label hidden, just
						// as when a countdown ends.
						enableResend();
						resendTimeView.setVisibility(View.GONE);
					}
				});
				// Disabled as soon as a request is sent. After onError it is enabled again; after
				// onFailure or onException no countdown runs, so it stays disabled.
				disableResend();
			}
		});
	}

	/**
	 * Dims the control to 35% opacity, removes its click listener and shows the time label again
	 * after onFinish or onError hid it.
	 */
	private void disableResend() {
		resendView.setClickable(false);
		resendView.setAlpha(0.35f);
		resendView.setOnClickListener(null);
		resendTimeView.setVisibility(View.VISIBLE);
	}

	private void bindViews(View view) {
		phoneView = view.findViewById(R.id.sms_verification_phone);
		descriptionView = view.findViewById(R.id.sms_verification_description);
		resendTimeView = view.findViewById(R.id.sms_verification_resend_time_limit);
		otpView = view.findViewById(R.id.sms_verification_otp_input);
		resendView = view.findViewById(R.id.sms_verification_resend_sms);
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_sms_verification_alert_dialog, null, false);

		progressBar = view.findViewById(R.id.progress_bar_sms);

		// bindViews must run before setupContent, which writes to the bound views.
		bindViews(view);
		setupContent();
		builder = new AlertDialog.Builder(context).setView(view);
		// Only the time-limit variant gets a Cancel button; otherwise the non-cancelable dialog
		// offers no button to close it.
		if (isTimeError) {
			builder.setNegativeButton(R.string.cancel, (dialog, which) -> dismiss());
		}
		final AlertDialog dialog = builder.create();
		// let the dialog take focus so the keyboard can show for the OTP input
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		// Asks for the keyboard to be shown when the window gets focus.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		return dialog;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the ticks from writing to the views after the fragment is destroyed.
		if (timer != null) {
			timer.cancel();
		}
	}

}
