/*
 * Shows the session User's screen name, email address and status on a stepper step; the email is
 * shown but cannot be edited. Edits to the name and status are copied to the profile as the user
 * types, so nothing needs saving when the step advances. onNextButtonHandler only hides the soft
 * keyboard and always accepts.
 */
package app.chat;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.melvarex.dev.R;

import ivb.com.materialstepper.stepperFragment;

public class ScreenNameFragment extends stepperFragment {

    private EditText screenNameText;
    private EditText emailText;
    private EditText statusText;
    private User profile = null;
    /**
     * These empty defaults are what the fields show when no session profile is available.
     */
    private String screenName = "";
    private String email = "";
    private String status = "";

    @Override
    public boolean onNextButtonHandler() {


        // getActivity is null when the fragment is not attached, and then the keyboard is left as
        // it is.
        if (getActivity() != null) {
            InputMethodManager inputManager =
                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            View view = getActivity().getCurrentFocus();

            if (view != null) {
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("!!!", "SCREEN_NAME_FRAGMENT onCreate");
        profile = ServiceLocator.getInstance().getSession();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_step_screen_name, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.d("!!!", "SCREEN_NAME_FRAGMENT onViewCreated");

        if (profile != null) {
            screenName = profile.getScreenName();
            email = profile.getEmailAddress();
            status = profile.getStatus();
        }

        screenNameText = getView().findViewById(R.id.profile_activity_screen_name_text);
        screenNameText.setText(screenName);

        emailText = getView().findViewById(R.id.profile_activity_email_text);
        emailText.setText(email);
        // Disabling the field, setting TYPE_NULL and making it non-focusable together keep the
        // email from being edited or opening the keyboard.
        emailText.setEnabled(false);
        emailText.setInputType(InputType.TYPE_NULL);
        emailText.setFocusable(false);

        statusText = getView().findViewById(R.id.profile_activity_status_text);
        statusText.setText(status);

        screenNameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text is skipped, so clearing the field keeps the last non-empty value.
                // Typing "Ann" and then deleting it all leaves "A" on the profile, because the
                // final deletion gives length 0 and is not written.
                if (s.length() != 0 && profile != null)
                    profile.setScreenName(screenNameText.getText().toString());
            }
        });

        statusText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The same rule as for the screen name applies, so the status cannot be cleared to
                // empty from this step.
                if (s.length() != 0 && profile != null)
                    profile.setStatus(statusText.getText().toString());
            }
        });
    }

}
