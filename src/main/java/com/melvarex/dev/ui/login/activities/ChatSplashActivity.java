/*
 * Routes a launching user to the right screen, after an optional splash animation. onCreate either
 * plays a Lottie animation, leaving it on a tap or when the animation ends, or goes straight to
 * proceedToNextScreen. That method reads the cached session, status and stored prefs and picks
 * sign-up, a blocking dialog, a toast, or the encrypted local profile and the main screen. Child
 * screens are started for result with request codes 0 to 3, and onActivityResult chains them:
 * sign-up leads to runDispatch, add-phone to edit-profile, and edit-profile to the main screen. A
 * subclass supplies only the main activity class.
 */
package com.melvarex.dev.ui.login.activities;

import androidx.appcompat.app.AlertDialog;
import app.chat.ChatManager;
import app.chat.User;
import app.chat.ChatActions;
import app.chat.ChatDatabase;
import app.chat.Config;
import app.chat.Crypto;
import app.chat.DeviceInfo;
import app.chat.EmulatorDetector;
import app.chat.HttpClient;
import app.chat.KeyFileHelper;
import app.chat.Preferences;
import app.chat.PushTokenFetcher;
import app.chat.RefreshCallback;
import app.chat.RefreshTokenTask;
import app.chat.ResponseCallback;
import app.chat.ServiceLocator;
import app.chat.StringUtils;
import app.chat.TokenCallback;

import android.animation.Animator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.melvarex.dev.R;

import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate and onActivityResult are final, so subclasses cannot change the routing; they only
 * provide getMainActivityClass.
 */
public abstract class ChatSplashActivity extends AppCompatActivity {

    private LottieAnimationView splashAnimation;
    /**
     * Read once when the activity is constructed and used as the endpoint for the profile fetch,
     * the emulator report and the push token update.
     */
    final String apiUrl = Config.getInstance().getLabel();
    /**
     * Set on the first tap so that the animation-end listener and further taps do not start a
     * second navigation.
     */
    private boolean splashSkipped = false;


    /**
     * Runs after sign-up returns RESULT_OK (request 0). It validates the session asynchronously
     * and routes like proceedToNextScreen but handles only statuses 71, 200 and 9999; any other
     * status, and a profile fetch that is not 200 or fails, leaves the screen as it is.
     */
    private void runDispatch() {

        ServiceLocator.getInstance().validateSession(new ServiceLocator.AuthCallback() {

            @Override
            public void onSuccess(String status, User savedUser) {
                // Status 71 shows a dialog that cannot be cancelled, and its only button ends the
                // whole process.
                if (status.equals("71")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ChatSplashActivity.this);
                    builder.setTitle("Uyarı");
                    builder.setMessage("Hesabınız henüz onaylanmadı. Onaylandığı zaman bilgilendirileceksiniz.");
                    builder.setPositiveButton("Tamam", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            System.exit(0);
                        }
                    });
                    builder.setCancelable(false);
                    builder.create().show();
                }
                else if (status.equals("200")) {

                    // The saved user's password is the key for the SQLCipher database, so the
                    // profile can only be read with the session's password.
                    SQLiteDatabase db = ChatDatabase.getInstance(ChatSplashActivity.this).getWritableDatabase(savedUser.getPassword());
                    User user = ChatDatabase.getInstance(ChatSplashActivity.this).findUserProfile(db);
                    //profile bulunamadıysa, servisden çekilecek
                    if (user == null) {
                        // With no local profile the server copy is fetched and registered. Then
                        // isSmsVerified equal to "1" leads to edit-profile (request 2), and any
                        // other value leads to add-phone (request 3).
                        ServiceLocator.getInstance().fetchProfile(apiUrl, new ServiceLocator.AuthCallback() {

                            @Override
                            public void onSuccess(String status, User user) {

                                if (status.equals("200")) {
                                    saveUser(user);

                                    if (Preferences.getStringPref(ChatSplashActivity.this, "isSmsVerified").equals("1")) {
                                        openEditProfile();
                                    } else {
                                        openAddPhone(user);
                                    }
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                            }
                        });
                    } else {
                        // The stored profile takes the session's password and first name before it
                        // is registered, so ChatManager works with the current credentials.
                        user.setPassword(savedUser.getPassword());
                        user.setFirstName(savedUser.getFirstName());
                        saveUser(user);

                        Intent intent = new Intent(ChatSplashActivity.this, ChatSplashActivity.this.getMainActivityClass());
                        Bundle extras = getIntent().getExtras();
                        if (extras != null) {
                            intent.putExtras(extras);
                        }

                        // Request code 1 has no branch in onActivityResult, so when the main
                        // screen returns the splash finishes with that result code.
                        startActivityForResult(intent, 1);

                    }
                }
                else if (status.equals("9999")) {
                    Log.d("!!!", "ChatSplashActivity.runDispatch: user is not logged in. Goto  ChatSignUpActivity");
                    // Status 9999 means no logged-in user; sign-up uses request 0, so a successful
                    // sign-up comes back to runDispatch.
                    Intent intent = new Intent(ChatSplashActivity.this, ChatSignUpActivity.class);
                    startActivityForResult(intent, 0);
                }
            }

            @Override
            public void onError(Exception e) {
                showUnexpectedError();
            }
        });


    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The theme and window flags are applied before super.onCreate and setContentView so the
        // splash style covers the first frame.
        setTheme(R.style.AppTheme_SplashScreen);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_splash);

        splashAnimation = findViewById(R.id.splash_animation);

        // A non-empty valid_version pref together with no forced update lets the animation be
        // skipped.
        String emptyValidVersionString = Preferences.getStringPref(getApplicationContext(), "valid_version");
        String lastVersionStringFromServer = Preferences.getStringPref(getApplicationContext(), "VERSION_CODE_FROM_SERVER_PREF");

        boolean mustUpdate = false;

        if(StringUtils.isNotEmpty(lastVersionStringFromServer)) {
            // Integer.parseInt throws on a non-numeric stored value. A server value of 185 is
            // above 184 and sets mustUpdate, so the animation plays; 184 or lower leaves it false.
            int lastVersionFromServer = Integer.parseInt(lastVersionStringFromServer);
            if (184 < lastVersionFromServer) mustUpdate = true;
        }

        // A validated version with no newer server version skips the animation
        if(!emptyValidVersionString.equals("") && !mustUpdate) {
            proceedToNextScreen();
        }
        else{
            startSplash();
        }

        try {
            // The listener is attached after startSplash but before playback, because startSplash
            // posts playAnimation 100 ms later.
            splashAnimation.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // After a tap, cancelAnimation can also report the end, so the flag keeps
                    // proceedToNextScreen from running twice.
                    if(!splashSkipped) {
                        // Removing the click listener stops a late tap from navigating again after
                        // the animation has finished.
                        splashAnimation.setOnClickListener(null);
                        proceedToNextScreen();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }catch (Exception ex){
            // If the listener cannot be attached, the flow moves on instead of waiting for an end
            // event that would never arrive.
            ex.printStackTrace();
            proceedToNextScreen();
        }

        Log.d("YILDIZ_LOGIN", "ChatSplashActivity.onCreate");
        Log.d("!!!", "CHATSPLASHACTIVITY onCreate");

    }

    private void startSplash(){
        splashAnimation.setBackgroundColor(getResources().getColor(R.color.SplashScreenBackground));
        // A tap skips the rest of the animation; the flag is checked first so repeated taps
        // navigate only once.
        splashAnimation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("!!!", "splash screen clicked");
                if(!splashSkipped) {
                    splashSkipped = true;
                    splashAnimation.cancelAnimation();
                    proceedToNextScreen();

                }
            }
        });

        // Playback starts after a 100 ms delay on the main looper, so it begins only after
        // onCreate has returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                splashAnimation.playAnimation();
            }
        }, 100);
    }

    /**
     * Decides the next screen from cached state without any network call, except in the emulator
     * branch. The fresh-install check comes first, then the emulator check, which overrides every
     * status code.
     */
    private void proceedToNextScreen(){

        Handler handler = new Handler();
        // Ends the whole process; it is posted 2 s after the emulator report completes, whether
        // the report succeeds or fails.
        Runnable finishTask = () -> System.exit(0);

        boolean isEmulator = EmulatorDetector.check(getApplicationContext());

        User savedUser = ServiceLocator.getInstance().getSession();

        String status = ServiceLocator.getInstance().getStatus();

        String serverToken = Preferences.getEncryptedOrPlainPref(this, "SERVER_TOKEN");
        String clientMail = Preferences.getEncryptedOrPlainPref(this, "CLIENT_MAIL");

        // Sign-up opens only when session, status, server token and client mail are all absent; if
        // any one is present, the status codes decide instead.
        if (savedUser == null && !StringUtils.isNotEmpty(status) && !StringUtils.isNotEmpty(serverToken) && !StringUtils.isNotEmpty(clientMail)) {
            Intent intent = new Intent(this, ChatSignUpActivity.class);
            startActivityForResult(intent, 0);

        } else {

            // On an emulator a report with task emulator_detected is posted, and the app then
            // exits through finishTask.
            if (isEmulator) {
                Log.e("ChatSplashActivity", "EMULATOR DETECTED !");

                HttpClient httpClient = new HttpClient(this);
                ResponseCallback<String> responseCallback = new ResponseCallback<String>() {
                    @Override
                    public void onSuccess(String response) {
                        Log.e("ChatSplashActivity", "Emulator task is sent.");

                        handler.postDelayed(finishTask, 2000);
                    }

                    @Override
                    public void onError(Exception error) {
                        Log.e("ChatSplashActivity", "Error while sending emulator task.");

                        handler.postDelayed(finishTask, 2000);
                    }
                };

                HashMap<String, String> query = new HashMap<>();
                query.put("task", "emulator_detected");

                httpClient.sendPost(responseCallback, apiUrl, query);

            }

            else if ("71".equals(status)) {
                // The dialog is built on the UI thread through runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        AlertDialog.Builder builder = new AlertDialog.Builder(ChatSplashActivity.this);
                        builder.setTitle("Uyarı");
                        builder.setMessage("Hesabınız henüz onaylanmadı. Onaylandığı zaman bilgilendirileceksiniz.");
                        builder.setPositiveButton("Tamam", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                System.exit(0);
                            }
                        });

                        builder.setCancelable(false);
                        builder.create().show();
                    }
                });
            } else if (savedUser != null && status.equals("200")) {

                // The same key rule applies here: the saved password opens the encrypted database
                // that holds the profile.
                SQLiteDatabase db = ChatDatabase.getInstance(this).getWritableDatabase(savedUser.getPassword());
                User user = ChatDatabase.getInstance(this).findUserProfile(db);
                //profile bulunamadıysa, servisden çekilecek
                if (user == null) {
                    // Unlike runDispatch, this fetch shows the generic error toast on a status
                    // other than 200 and on failure.
                    ServiceLocator.getInstance().fetchProfile(apiUrl, new ServiceLocator.AuthCallback() {

                        @Override
                        public void onSuccess(String status, User user) {

                            if (status.equals("200")) {
                                saveUser(user);

                                if (Preferences.getStringPref(ChatSplashActivity.this, "isSmsVerified").equals("1")) {
                                    openEditProfile();
                                } else {
                                    openAddPhone(user);
                                }
                            } else {
                                showUnexpectedError();
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            showUnexpectedError();
                        }
                    });
                } else {
                    user.setPassword(savedUser.getPassword());
                    user.setFirstName(savedUser.getFirstName());
                    saveUser(user);

                    // The push token is checked only when a local profile already exists, not
                    // after a fresh profile fetch.
                    refreshPushToken(user);

                    Intent intent = new Intent(this, ChatSplashActivity.this.getMainActivityClass());
                    // CLEAR_TOP removes any existing copy of the main activity and the activities
                    // above it, so an older instance is not left on the back stack.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle extras = getIntent().getExtras();
                    if (extras != null) {
                        intent.putExtras(extras);
                    }

                    startActivityForResult(intent, 1);

                }
            } else if ("888".equals(status)) {
                // Status 888 blocks use until the proxy is turned off, and the only button ends
                // the process.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        AlertDialog.Builder builder = new AlertDialog.Builder(ChatSplashActivity.this);
                        builder.setTitle("Uyarı");
                        builder.setMessage("Uygulamayı kullanabilmek için proxy ayarlarınızı kapatınız.");
                        builder.setPositiveButton("Tamam", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                System.exit(0);
                            }
                        });

                        builder.setCancelable(false);
                        builder.create().show();
                    }
                });
            } else if ("9999".equals(status)) {
                Intent intent = new Intent(this, ChatSignUpActivity.class);
                startActivityForResult(intent, 0);
            } else if ("55".equals(status)) {
                // Status 55 shows a connection toast and leaves the splash open with no retry.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(ChatSplashActivity.this, "İnternet bağlantınızı kontrol edin.", Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                // Any other status, including a null status when only a token or mail is stored,
                // shows the generic error and stays on the splash.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(ChatSplashActivity.this, "Beklenmedik hata.", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("!!!", "ChatSplashActivity.onActivityResult: requestCode == " + requestCode + " resultCode == " + resultCode);
        Log.d("YILDIZ_LOGIN", "ChatSplashActivity.onActivityResult: requestCode == " + requestCode + " resultCode == " + resultCode);

        // The child's result code becomes the splash's own result, so the caller sees it when the
        // splash finishes.
        setResult(resultCode);

        // Request 2 (edit-profile) leads to the main screen, 3 (add-phone) to edit-profile, and 0
        // (sign-up) to runDispatch, each only on RESULT_OK.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            Log.d("!!!", "OALCAK OLACAK");
            openMainScreen();
        }
        else if (requestCode == 3 && resultCode == RESULT_OK) {
            openEditProfile();
        }
        else if (requestCode == 0 && resultCode == RESULT_OK) {
            runDispatch();
        }
        else {
            // Every other case ends the splash, including request 1 from the main screen and any
            // child that was cancelled.
            finish();
        }
    }

    private void openEditProfile() {
        Intent intent = new Intent(this, EditProfileEntryActivity.class);
        startActivityForResult(intent, 2);
    }

    private void openAddPhone(User user) {
        Intent intent = new Intent(this, AddPhoneActivity.class);
        intent.putExtra("user", user);
        startActivityForResult(intent, 3);
    }

    private void showUnexpectedError() {
        runOnUiThread(() -> Toast.makeText(ChatSplashActivity.this, "Beklenmedik hata.", Toast.LENGTH_LONG).show());
    }

    private void openMainScreen() {

        Intent intent = new Intent(this, ChatSplashActivity.this.getMainActivityClass());
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }

        startActivityForResult(intent, 1);
    }

    /**
     * The subclass names the activity opened once a profile is loaded.
     */
    protected abstract Class<?> getMainActivityClass();

    /**
     * Registers the user with ChatManager. A RuntimeException from setLoggedUser is taken to mean
     * the manager has not been started. In that case the user's first and last name fields are
     * overwritten with the device id and the stored server token, ChatManager is started with that
     * user, and the app is marked active.
     */
    public void saveUser(User user) {

        try {
            ChatManager.getInstance().setLoggedUser(user);
        }
        catch (RuntimeException ex) {
            user.setFirstName(DeviceInfo.getDeviceId(ChatSplashActivity.this));
            user.setLastName(Preferences.getEncryptedOrPlainPref(ChatSplashActivity.this, "SERVER_TOKEN"));
            ChatManager.start(getApplicationContext(), user);
            ChatActions.getInstance().setAppActive(true);
        }
    }

    /**
     * An empty token from PushTokenFetcher triggers RefreshTokenTask, and the refreshed token is
     * then sent. A non-empty token is sent only when no MD5 is stored or its MD5 differs from the
     * stored one, so an unchanged token causes no request.
     */
    private void refreshPushToken(User user) {

        PushTokenFetcher.fetchToken(this, new TokenCallback() {
            @Override
            public void onSuccess(String fbToken) {

                if(!StringUtils.isNotEmpty(fbToken)) {

                    RefreshCallback refreshCallback = new RefreshCallback() {
                        @Override
                        public void onSuccess(String refreshedToken) {
                            makeIOSUpdateRequest(user, refreshedToken);
                        }

                        @Override
                        public void onFailure(Exception exception) {
                            Toast.makeText(getApplicationContext(), "Token yenileme hatası. onRefreshError()", Toast.LENGTH_LONG).show();
                        }
                    };

                    RefreshTokenTask refreshTokenTask = new RefreshTokenTask(ChatSplashActivity.this, refreshCallback);
                    refreshTokenTask.execute();
                }
                else {
                    String fbTokenMd5FromPref = Preferences.getStringPref(ChatSplashActivity.this, "YLDZ_FB_TOKEN_MD5");
                    if(StringUtils.isNotEmpty(fbTokenMd5FromPref)) {

                        // Only the hash is compared; the token itself is not read back from prefs
                        // here.
                        String currentMd5 = Crypto.md5(fbToken);

                        if(!currentMd5.equals(fbTokenMd5FromPref)) {
                            // make ios update request, save the token and the md
                            makeIOSUpdateRequest(user, fbToken);
                        }
                    }
                    else {
                        // make ios update request, save the token and the md
                        makeIOSUpdateRequest(user, fbToken);
                    }
                }
            }

            @Override
            public void onFailure(Exception exception) {
                Toast.makeText(getApplicationContext(), "Google yada Huawei token alınamıyor. onTokenError", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Posts task iosupdate with the user's email, first name as clientid, server token and push
     * token. On status 200 the token is saved encrypted together with its MD5, and only when a key
     * file exists. Without a key file no hash is stored, so the next launch sends the token again.
     */
    private void makeIOSUpdateRequest(User user, String fbToken) {

        HttpClient httpClient = new HttpClient(this);

        ResponseCallback<String> iosupdateCallback = new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    // getString throws a JSONException when status is missing; it is caught and
                    // logged, and nothing is saved.
                    String status = responseJson.getString("status");

                    if(status.equals("200")) {

                        // save encrypted fb token to prefs
                        if(KeyFileHelper.hasKeyFile(getApplicationContext())) {
                            Preferences.saveEncryptedPref(ChatSplashActivity.this, "YLDZ_FB_TOKEN", fbToken);
                            String fbTokenMd5 = Crypto.md5(fbToken);
                            Preferences.saveStringPref(ChatSplashActivity.this, "YLDZ_FB_TOKEN_MD5", fbTokenMd5);
                        }

                    }



                } catch (JSONException je) {
                    Log.e("!!!!", "makeIOSUpdateRequest JSON_PARSE HATASI " + je.getMessage());
                }
                catch (Exception e) {
                        Log.e("!!!!", "makeIOSUpdateRequest success ERROR " + e.getMessage());
                }
            }

            @Override
            public void onError(Exception error) {
                Log.e("ChatSplashActivity", "Error while sending makeIOSUpdateRequest task.");
            }
        };
        HashMap<String, String> query = new HashMap<>();
        query.put("task", "iosupdate");

        String username = user.getEmailAddress();
        String strNick = user.getFirstName();
        String serverToken = user.getToken();

        query.put("eposta", username);
        query.put("clientid", strNick);
        query.put("token", serverToken);
        query.put("fbtoken", fbToken);

        // Only the keys are logged, so the token values stay out of the log.
        Log.d("!!!", "query: " + query.keySet());

        httpClient.sendPost(iosupdateCallback, apiUrl, query);

    }

}
