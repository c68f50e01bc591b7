/*
 * Takes the confirmation key sent to the user's email and completes login against the server. The
 * sign-up screen supplies the login type, client id and email as extras. On a click the key is
 * trimmed and checked for emptiness, then a push token is obtained, reusing a stored one when
 * present, and a single POST carries all of them. A 200 status with a non-empty server token
 * stores the push token, its MD5, the server token and the email in preferences and finishes with
 * RESULT_OK, which the caller waits for; statuses 37 and 38 only show a toast.
 */
package com.melvarex.dev.ui.login.activities;

import app.chat.Config;
import app.chat.Crypto;
import app.chat.HttpClient;
import app.chat.PushTokenFetcher;
import app.chat.ResultCallback;
import app.chat.ResponseCallback;
import app.chat.Preferences;
import app.chat.StringUtils;
import app.chat.TokenCallback;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melvarex.dev.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatConfirmationKeyActivity extends AppCompatActivity {
    private Context context;
    private Button confirmButton;
    private ProgressBar progressBar;
    /**
     * These three come from intent extras, may be null if the caller omitted them, and are sent as
     * they are.
     */
    private String loginType;
    private String clientId;
    private String email;
    /**
     * Set on each click and read later inside the request callback.
     */
    private String password;


    private EditText confirmationInput;
    /**
     * Read once when the activity instance is created and passed to sendPost with the request.
     */
    final String deviceId = Config.getInstance().getLabel();

    /**
     * RESULT_OK is what ChatSignUpActivity checks under request code 300 before closing itself
     * too.
     */
    private void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat_confirmation_key);
        context = this;
        Intent parentIntent = getIntent();
        loginType = parentIntent.getStringExtra("LOGIN_TYPE");
        clientId = parentIntent.getStringExtra("LOGIN_CLIENT_ID");
        email = parentIntent.getStringExtra("LOGIN_EMAIL");
        Log.d("!!!", "CONFIRMATION KEY loginType: " + loginType);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        confirmationInput = (EditText) findViewById(R.id.confirmation_text);
        confirmButton = (Button) findViewById(R.id.btn_confirmation);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager inputManager = (InputMethodManager) getApplicationContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard using the clicked button's window token.
                inputManager.hideSoftInputFromWindow(
                        view.getWindowToken(), 0);

                password = confirmationInput.getText().toString().trim();
                // validateInput already shows its own toast, so a failure returns without showing
                // the spinner.
                boolean isValid = validateInput(password);
                if (!isValid) {
                    return;
                }

                progressBar.setVisibility(View.VISIBLE);

                if (isValid) {
                    // The spinner stays visible until a callback in submitLoginRequest hides it.
                    submitLoginRequest();
                }
            }
        });
    }


    /**
     * The POST is built only inside the token success callback, so it always carries a non-empty
     * push token.
     */
    private void submitLoginRequest() {
        HttpClient requestSender = new HttpClient(this);

        getFirebaseToken(new ResultCallback() {
            @Override
            public void onSuccess(String token) {
                Log.d("!!!", "FIREBASE TOKEN");
                ResponseCallback<String> responseCallback = new ResponseCallback<String>() {
                    @Override
                    public void onSuccess(String response) {
                        Log.i("!!!", "ConversationListFragment::closeSupportGroup:: group with uid ");
                        progressBar.setVisibility(View.GONE);
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            String statusCode = jsonResponse.getString("status");
                            Log.d("!!!", "statusCode: " + statusCode);
                            // Any status other than 200, 37 or 38, or a 200 with an empty server
                            // token, ends with the spinner hidden and no message.
                            if (statusCode.equals("200")) {
                                String tokenServer = jsonResponse.getString("token");

                                if (StringUtils.isNotEmpty(tokenServer)) {
                                    // The push token is stored only after the server accepts it,
                                    // so getFirebaseToken reuses this same value on later logins.
                                    Preferences.saveEncryptedPref(ChatConfirmationKeyActivity.this, "YLDZ_FB_TOKEN", token);

                                    // The MD5 is kept as a plain string pref next to the encrypted
                                    // token.
                                    String tokenMD5 = Crypto.md5(token);
                                    Preferences.saveStringPref(ChatConfirmationKeyActivity.this, "YLDZ_FB_TOKEN_MD5", tokenMD5);

                                    Preferences.saveEncryptedPref(ChatConfirmationKeyActivity.this, "SERVER_TOKEN", tokenServer);
                                    Preferences.saveEncryptedPref(ChatConfirmationKeyActivity.this, "CLIENT_MAIL", email);

                                    Log.d("!!!", "GO TO EDIT_PROFILE_ENTRY_ACTIVITY");
                                    finishWithResult();
                                }
                            } else if (statusCode.equals("37")) {
                                Log.d("!!!", "Hesabı Tekrar Onaylayın");
                                Toast.makeText(getApplicationContext(), getString(R.string.konusma_mail_hata), Toast.LENGTH_SHORT).show();
                            } else if (statusCode.equals("38")) {
                                Log.d("!!!", "Yanlış şifre");
                                Toast.makeText(getApplicationContext(), getString(R.string.konusma_sifre_hata), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            // A malformed body is only logged; the spinner was already hidden at
                            // the top of onSuccess.
                            Log.d("!!!", "JSON PARSE HATASI");
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.e("!!!", "ConversationListFragment::closeSupportGroup:: cannot close group with uid ", e);
                        progressBar.setVisibility(View.GONE);
                    }
                };

                // password carries the confirmation key the user typed, and fbtoken carries the
                // resolved push token.
                HashMap<String, String> map = new HashMap<>();

                map.put("task", loginType);
                map.put("device", "android");
                map.put("eposta", email);
                map.put("clientid", clientId);
                map.put("sifre", password);
                map.put("fbtoken", token);
                requestSender.sendPost(responseCallback, deviceId, map);

            }

            @Override
            public void onError(Exception e) {
                // Views and toasts are touched through runOnUiThread, which works whichever thread
                // delivers the failure.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(ChatConfirmationKeyActivity.this, "Google ya da Huawei token alınamıyor. Google/Huawei servislerinizi ve telefonunuzun Tarih ve Saat ayarlarınızı kontrol edin. " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

    }

    /**
     * Resolves with a stored token, encrypted or plain, when one exists; otherwise it fetches a
     * new one, and an empty fetched token is turned into an error.
     */
    private void getFirebaseToken(ResultCallback callback) {
        String savedToken = Preferences.getEncryptedOrPlainPref(getApplicationContext(), "YLDZ_FB_TOKEN");
        if (StringUtils.isNotEmpty(savedToken)) {
            callback.onSuccess(savedToken);
        } else {
            PushTokenFetcher.fetchToken(this, new TokenCallback() {
                @Override
                public void onSuccess(String token) {
                    if (StringUtils.isNotEmpty(token)) {
                        callback.onSuccess(token);
                    } else {
                        callback.onError(new Exception(""));
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    callback.onError(e);
                }
            });
        }
    }

    private boolean validateInput(String password) {
        // Fails when the trimmed key is empty, so a key made only of spaces is rejected too.
        if (!StringUtils.isNotEmpty(password)) {
            Toast.makeText(getApplicationContext(), getString(R.string.konusma_dogrulama_hata), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
