/*
 * Stand-in for SQLCipher's net.sqlcipher.Cursor (library net.zetetic:android-database-sqlcipher).
 * SQLCipher's native library is built for Android devices and cannot load on this JVM, so this
 * stand-in hands on to android.database.sqlite. Only what the app calls is here.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
