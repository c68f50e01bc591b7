package app.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * The app's one preference store. Plain values live in the default preferences; encrypted values
 * (server token, mail, push token) live in their own file, encrypted with the install's local key
 * (KeyFileHelper), and win over a plain value of the same name.
 */
public class Preferences {

    private static final String ENCRYPTED_FILE = "dev.yildiz.sharedpreferences.encrypted";
    private static final String SHARE_LOGS = "SHARE_LOGS";
    private static final String[] SECRET_KEYS = {"SERVER_TOKEN", "CLIENT_MAIL", "YLDZ_FB_TOKEN"};

    private static SharedPreferences plain(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static SharedPreferences encrypted(Context context) {
        KeyFileHelper.init(context);
        return context.getSharedPreferences(ENCRYPTED_FILE, Context.MODE_PRIVATE);
    }

    /** The value of key, "" when there is none. */
    public static String getStringPref(Context context, String key) {
        return plain(context).getString(key, "");
    }

    public static void saveStringPref(Context context, String key, String value) {
        plain(context).edit().putString(key, value).apply();
    }

    public static void saveEncryptedPref(Context context, String key, String value) {
        encrypted(context).edit().putString(key, Crypto.encrypt(value)).apply();
    }

    /** The decrypted value of key, else its plain value, else "". */
    public static String getEncryptedOrPlainPref(Context context, String key) {
        String stored = encrypted(context).getString(key, null);
        if (stored != null) {
            String value = Crypto.decrypt(stored);
            if (value != null) {
                return value;
            }
        }
        return getStringPref(context, key);
    }

    /** Moves the secret values still kept in plain preferences into the encrypted store. */
    public static void copySharedPreferences(Context context) {
        for (String key : SECRET_KEYS) {
            String value = plain(context).getString(key, "");
            if (StringUtils.isNotEmpty(value)) {
                saveEncryptedPref(context, key, value);
                plain(context).edit().remove(key).apply();
            }
        }
    }

    /** The share-log entries kept while there was no network to send them (task shared_file). */
    public static ArrayList<SharedFileInfo> getShareLogs(Context context) {
        ArrayList<SharedFileInfo> list = new Gson().fromJson(plain(context).getString(SHARE_LOGS, "[]"), new TypeToken<ArrayList<SharedFileInfo>>() { }.getType());
        return list == null ? new ArrayList<>() : list;
    }

    public static void saveShareLogs(Context context, ArrayList<SharedFileInfo> list) {
        plain(context).edit().putString(SHARE_LOGS, new Gson().toJson(list)).apply();
    }
}
