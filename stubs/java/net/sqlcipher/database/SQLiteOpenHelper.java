/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper (see SQLiteDatabase). It opens
 * the file through android.database.sqlite. Like SQLCipher, it refuses a key other than the one
 * the database was created with: a digest of the first key is kept beside the file.
 */
package net.sqlcipher.database;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * The data is stored unencrypted, unlike SQLCipher, which encrypts every page of the file with the
 * password.
 */
public abstract class SQLiteOpenHelper {

    private final Context context;
    private final String name;
    private final android.database.sqlite.SQLiteOpenHelper helper;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        this.context = context;
        this.name = name;
        // The CursorFactory argument is dropped and null is passed on, whereas SQLCipher hands the
        // given factory to the database it opens.
        this.helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }
        };
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        checkKey(password);
        return wrap(helper.getWritableDatabase());
    }

    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        checkKey(password);
        return wrap(helper.getReadableDatabase());
    }

    public synchronized void close() {
        helper.close();
    }

    private static SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        return new SQLiteDatabase(db);
    }

    private void checkKey(String password) {
        File keyFile = new File(context.getDatabasePath(name).getPath() + "-key");
        byte[] digest = digest(password == null ? "" : password);
        try {
            if (!keyFile.exists() || !context.getDatabasePath(name).exists()) {
                keyFile.getParentFile().mkdirs();
                Files.write(keyFile.toPath(), digest);
            } else if (!Arrays.equals(Files.readAllBytes(keyFile.toPath()), digest)) {
                throw new SQLiteException("file is not a database");
            }
        } catch (IOException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    private static byte[] digest(String password) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
