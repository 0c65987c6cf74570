/*
 * SQLCipher open helper base class whose database passphrase is created and kept per database name
 * by SecureStorage. The native library is loaded before the superclass constructor runs.
 */
package com.tormevex.base.storage;

import android.content.Context;

import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

public abstract class SecureSQLiteOpenHelper extends SQLiteOpenHelper {
    private static final Object LIBRARY_LOCK = new Object();
    private static volatile boolean libraryLoaded;

    public SecureSQLiteOpenHelper(Context context, String name, int version) {
        // Arguments evaluate left to right, so preparePassphrase loads sqlcipher before the parent
        // constructor executes.
        super(applicationContext(context), name, preparePassphrase(context, name), null, version, 0, null, null, false);
    }

    private static Context applicationContext(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        return context.getApplicationContext();
    }

    /**
     * Double-checked on a volatile flag so System.loadLibrary runs at most once per process; if it
     * throws, the flag stays false and the next call retries.
     */
    public static void loadLibrary() {
        if (!libraryLoaded) {
            synchronized (LIBRARY_LOCK) {
                if (!libraryLoaded) {
                    System.loadLibrary("sqlcipher");
                    libraryLoaded = true;
                }
            }
        }
    }

    private static byte[] preparePassphrase(Context context, String name) {
        loadLibrary();
        return SecureStorage.databasePassphrase(applicationContext(context), name);
    }
}
