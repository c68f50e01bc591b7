/*
 * Starts email sign-up or login. After a connectivity check and an email check, it either handles
 * a detected emulator or POSTs a register task with the device's client id. A 200 reply opens
 * ChatConfirmationKeyActivity with login type "login". Status 32 triggers a second newsession
 * POST, whose 200 or 43 reply opens the same screen with type "newlogin". Confirmation is started
 * for result with request code 300, and a RESULT_OK coming back finishes this activity with
 * RESULT_OK as well.
 */
package com.melvarex.dev.ui.login.activities;

import app.chat.Config;
import app.chat.DeviceInfo;
import app.chat.EmulatorDetector;
import app.chat.HttpClient;
import app.chat.ResponseCallback;
import app.chat.StringUtils;
import app.chat.ToggleListener;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melvarex.dev.R;
import com.melvarex.dev.connectivity.AbstractNetworkReceiver;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatSignUpActivity extends AppCompatActivity {
    private ProgressBar progressBar;
    private EditText emailInput;
    private Button signUpButton;
    /**
     * Shared by every POST from this screen; read when the activity instance is created.
     */
    final String deviceId = Config.getInstance().getLabel();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat_signup);
        Log.d("!!!", "SIGN UP onCreate");
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        emailInput = (EditText) findViewById(R.id.email);
        signUpButton = (Button) findViewById(R.id.signup);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked first, so an offline tap only shows a centered toast, keeping the
                // keyboard open and the spinner hidden.
                if (!AbstractNetworkReceiver.isNetworkConnected(getApplicationContext())) {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.check_connection), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    return;
                }

                InputMethodManager inputManager = (InputMethodManager) getApplicationContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(
                        view.getWindowToken(), 0);

                // Lowercased here for the check and for the register request; the 200 branch
                // rereads the field instead.
                String email = emailInput.getText().toString().trim().toLowerCase();
                boolean isValid = isValidEmail(email);
                if (!isValid) {
                    return;
                }

                progressBar.setVisibility(View.VISIBLE);

                if (isValid) {
                    Log.d("!!!", "email is valid");
                    // On an emulator, registration is skipped and handleEmulator ends the process.
                    if (EmulatorDetector.check(getApplicationContext())) {
                        handleEmulator(email);
                    } else {
                        // This is not an emulator, continue with the registration.
                        Log.e("ChatSignUpActivity", "This is not an emulator.");
                        registerEmail(email);
                    }
                }
            }
        });
    }

    /**
     * With a network up it reports the email under task emulator_detected and exits two seconds
     * after the reply or error; offline it just exits after two seconds. The spinner stays visible
     * until then.
     */
    private void handleEmulator(final String email) {
        boolean isConnected = AbstractNetworkReceiver.isNetworkConnected(this);

        // The detector is queried again; only a second true result leads to the exit path.
        if (EmulatorDetector.check(getApplicationContext())) {
            Log.e("ChatSignUpActivity", "EMULATOR DETECTED !");
            // Created on the click's thread, the main thread, so the exit task runs there.
            final Handler handler = new Handler();
            final Runnable exitTask = new Runnable() {
                @Override
                public void run() {
                    // System.exit ends the whole process, not just this activity, so no result
                    // reaches the caller.
                    System.exit(0);
                }
            };

            if (isConnected) {
                // The boolean passed to onToggle is not read; the report is sent whatever its
                // value.
                AbstractNetworkReceiver.checkInternetAccess(new ToggleListener() {
                    @Override
                    public void onToggle(boolean isConnected) {
                        HttpClient requestSender = new HttpClient(ChatSignUpActivity.this);

                        ResponseCallback<String> responseCallback = new ResponseCallback<String>() {
                            @Override
                            public void onSuccess(String response) {
                                Log.e("ChatSignUpActivity", "Emulator task is sent.");
                                // Both outcomes schedule the same exit, so a failed report still
                                // ends the app after 2000 ms.
                                handler.postDelayed(exitTask, 2000);
                            }

                            @Override
                            public void onError(Exception e) {
                                Log.e("ChatSignUpActivity", "Error while sending emulator task.");
                                handler.postDelayed(exitTask, 2000);
                            }
                        };

                        HashMap<String, String> map = new HashMap<>();
                        map.put("task", "emulator_detected");
                        map.put("email", email);
                        requestSender.sendPost(responseCallback, deviceId, map);
                    }
                });
            } else {
                handler.postDelayed(exitTask, 2000);
            }
        }
    }

    private boolean isValidEmail(String email) {
        // Reduces to non-empty and accepted by StringUtils.isValidEmail: once the first clause
        // holds, the negated clause is false, so the format check decides.
        if (StringUtils.isNotEmpty(email) && (!StringUtils.isNotEmpty(email) || StringUtils.isValidEmail(email))) {
            return true;
        }
        Toast.makeText(getApplicationContext(), getString(R.string.konusma_email_kontrpş), Toast.LENGTH_SHORT).show();
        return false;
    }


    private void registerEmail(final String email) {
        // Sent as clientid here and forwarded as LOGIN_CLIENT_ID, so the confirmation POST sends
        // the same client id.
        final String clientId = DeviceInfo.getDeviceId(this);
        HttpClient requestSender = new HttpClient(ChatSignUpActivity.this);

        ResponseCallback<String> responseCallback = new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                Log.i("!!!", "ConversationListFragment::closeSupportGroup:: group with uid " + response);

                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    String statusCode = jsonResponse.getString("status");
                    Log.d("!!!", "statusCode: " + statusCode);
                    // Statuses other than 200 and 32 fall through with no message while the
                    // spinner is still shown.
                    if (statusCode.equals("200")) {
                        Log.d("!!!", "will REDIRECT to CHATConfirmation");
                        // LOGIN_EMAIL is reread from the field, trimmed but not lowercased, so its
                        // case can differ from the email just registered.
                        String email = emailInput.getText().toString().trim();
                        Intent intent = new Intent(getApplicationContext(), ChatConfirmationKeyActivity.class);
                        intent.putExtra("LOGIN_CLIENT_ID", clientId);
                        intent.putExtra("LOGIN_EMAIL", email);
                        intent.putExtra("LOGIN_TYPE", "login");
                        progressBar.setVisibility(View.GONE);

                        launchConfirmation(intent);
                    } else if (statusCode.equals("32")) {
                        // Sends a second POST on the same HttpClient with task newsession and only
                        // the email; its reply decides whether confirmation opens.
                        Log.d("!!!", "will post with task=newsession");

                        // YENİ OTURUM BAŞLATMA KISMI
                        ResponseCallback<String> newSessionCallback = new ResponseCallback<String>() {
                            @Override
                            public void onSuccess(String response) {
                                Log.d("!!!", "NEW SESSION CALLBACK" + response);
                                try {
                                    JSONObject jsonResponse = new JSONObject(response);
                                    String statusCode = jsonResponse.getString("status");
                                    String message = jsonResponse.getString("reason");
                                    // The server's reason is toasted for every reply that parses,
                                    // success included.
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                    if (statusCode.equals("200")) {
                                        Intent intent = new Intent(getApplicationContext(), ChatConfirmationKeyActivity.class);
                                        intent.putExtra("LOGIN_CLIENT_ID", clientId);
                                        intent.putExtra("LOGIN_EMAIL", email);
                                        intent.putExtra("LOGIN_TYPE", "newlogin");
                                        progressBar.setVisibility(View.GONE);

                                        launchConfirmation(intent);
                                    } else if (statusCode.equals("43")) {
                                        Intent intent = new Intent(getApplicationContext(), ChatConfirmationKeyActivity.class);
                                        intent.putExtra("LOGIN_CLIENT_ID", clientId);
                                        intent.putExtra("LOGIN_EMAIL", email);
                                        intent.putExtra("LOGIN_TYPE", "newlogin");
                                        progressBar.setVisibility(View.GONE);

                                        launchConfirmation(intent);
                                    } else if (statusCode.equals("35")) {
                                        progressBar.setVisibility(View.GONE);
                                    }

                                } catch (JSONException e) {
                                    // A parse failure here is only logged and leaves the spinner
                                    // visible.
                                    Log.d("!!!", "NEW SESSION JSON PARSE HATASI");
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                Log.e("!!!", "NEW SESSION CALLBACK ERROR ", e);
                                progressBar.setVisibility(View.GONE);
                            }
                        };

                        HashMap<String, String> map = new HashMap<>();
                        map.put("task", "newsession");
                        map.put("eposta", email);

                        requestSender.sendPost(newSessionCallback, deviceId, map);
                    }

                } catch (JSONException e) {
                    Log.d("!!!", "JSON PARSE HATASI");
                }
            }

            @Override
            public void onError(Exception e) {
                Log.e("!!!", "ConversationListFragment::closeSupportGroup:: cannot close group with uid ", e);
                progressBar.setVisibility(View.GONE);
            }
        };

        // The lowercased email is what the server receives as eposta.
        HashMap<String, String> map = new HashMap<>();
        map.put("task", "register");
        map.put("device", "android");
        map.put("eposta", email);
        map.put("clientid", clientId);
        Log.d("!!!", "deviceid: " + clientId);

        requestSender.sendPost(responseCallback, deviceId, map);
    }

    private void launchConfirmation(Intent intent) {
        // 300 must match the request code checked in onActivityResult.
        startActivityForResult(intent, 300);
    }

    @Override
    public void onActivityResult(int request_code, int result_code, Intent data) {
        super.onActivityResult(request_code, result_code, data);
        // Any other result, such as the user backing out of confirmation, leaves this screen open
        // for another try.
        if (request_code == 300 && result_code == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the spinner whenever the screen comes back, including after an unhandled status
        // left it showing.
        progressBar.setVisibility(View.GONE);
    }
}
