package app.chat;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;

/**
 * The local AES key of this install, kept in a file of the app's private storage. It encrypts the
 * encrypted preferences and Crypto.encrypt; it is made on first use.
 */
public class KeyFileHelper {

    private static final String KEY_FILE = "prefs.key";
    private static Context appContext;

    static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static boolean hasKeyFile(Context context) {
        return new File(context.getFilesDir(), KEY_FILE).exists();
    }

    static synchronized byte[] getKey() {
        File file = new File(appContext.getFilesDir(), KEY_FILE);
        try {
            if (file.exists()) {
                return Files.readAllBytes(file.toPath());
            }
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), key);
            return key;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
