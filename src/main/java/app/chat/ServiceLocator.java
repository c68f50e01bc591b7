package app.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the signed-in session: the server token and mail saved at login, checked with the server
 * (task "session"). getStatus() is the last answer: "200" signed in, "71" account not approved
 * yet, "9999" not signed in, "888" a proxy is set, "55" the server could not be reached.
 * The session's password is the key of the local database, made once per install.
 */
public class ServiceLocator {

    public interface AuthCallback {
        void onSuccess(String status, User user);

        void onError(Exception e);
    }

    private static ServiceLocator instance;
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private Context context;
    private User session;
    private String status;

    public static synchronized ServiceLocator getInstance() {
        if (instance == null) {
            instance = new ServiceLocator();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
        session = null;
        status = null;
    }

    public User getSession() {
        return session;
    }

    public String getStatus() {
        return status;
    }

    /** Checks the saved login with the server at url, blocking; then getSession and getStatus tell. */
    public void restoreSession(String url) {
        check(url);
    }

    /** Checks the saved login again, off the main thread, and reports on the main thread. */
    public void validateSession(AuthCallback callback) {
        String url = Config.getInstance().getLabel();
        EXECUTOR.execute(() -> {
            check(url);
            new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(status, session));
        });
    }

    /**
     * Fetches the signed-in user's profile (task "profil_get"), makes it the session, and reports it
     * on the main thread.
     */
    public void fetchProfile(String url, AuthCallback callback) {
        HashMap<String, String> params = sessionParams("profil_get");
        EXECUTOR.execute(() -> {
            User user = null;
            String result;
            try {
                JSONObject response = new JSONObject(JsonPostTask.post(url, params));
                result = response.getString("status");
                if (result.equals("200")) {
                    JSONObject profile = response.getJSONObject("profil");
                    user = new UserAccount(profile.optString("screen_name"), profile.optString("phone"),
                            profile.getString("eposta"), profile.optString("photo"), profile.optString("status"),
                            params.get("token"), params.get("clientid"), databaseKey());
                    user.setToken(params.get("token"));
                    // The fetched profile becomes the session, so the logged user and the session are
                    // one object.
                    session = user;
                    if ("1".equals(profile.optString("phone_verified"))) {
                        Preferences.saveStringPref(context, "isSmsVerified", "1");
                    }
                }
            } catch (IOException | JSONException e) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onError(e));
                return;
            }
            String finalResult = result;
            User finalUser = user;
            new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(finalResult, finalUser));
        });
    }

    private HashMap<String, String> sessionParams(String task) {
        HashMap<String, String> params = new HashMap<>();
        params.put("task", task);
        params.put("eposta", Preferences.getEncryptedOrPlainPref(context, "CLIENT_MAIL"));
        params.put("clientid", DeviceInfo.getDeviceId(context));
        params.put("token", Preferences.getEncryptedOrPlainPref(context, "SERVER_TOKEN"));
        return params;
    }

    private synchronized void check(String url) {
        HashMap<String, String> params = sessionParams("session");
        session = null;
        if (!StringUtils.isNotEmpty(params.get("eposta")) || !StringUtils.isNotEmpty(params.get("token"))) {
            status = "9999";
        } else if (ProxyUtils.isProxySet()) {
            status = "888";
        } else {
            try {
                JSONObject response = new JSONObject(JsonPostTask.post(url, params));
                status = response.getString("status");
                if (status.equals("200")) {
                    Preferences.saveStringPref(context, "valid_version", response.optString("valid_version", "1"));
                    UserAccount user = new UserAccount(params.get("eposta"));
                    user.setFirstName(params.get("clientid"));
                    user.setLastName(params.get("token"));
                    user.setToken(params.get("token"));
                    user.setPassword(databaseKey());
                    session = user;
                } else if (status.equals("9999")) {
                    // Signed in elsewhere: the saved login no longer holds, so the next start
                    // begins at sign-up.
                    Preferences.saveStringPref(context, "valid_version", "");
                    Preferences.saveEncryptedPref(context, "SERVER_TOKEN", "");
                    Preferences.saveEncryptedPref(context, "CLIENT_MAIL", "");
                }
            } catch (IOException e) {
                status = "55";
            } catch (JSONException e) {
                status = "500";
            }
        }
    }

    /** The key of the encrypted database, made once and kept encrypted. */
    private String databaseKey() {
        String key = Preferences.getEncryptedOrPlainPref(context, "DB_KEY");
        if (!StringUtils.isNotEmpty(key)) {
            key = StringUtils.randomHex(32);
            Preferences.saveEncryptedPref(context, "DB_KEY", key);
        }
        return key;
    }
}
