/*
 * Static entry point for encrypted storage. It hands out one SecureSharedPreferences per package
 * and namespace from a bounded cache, a new EncryptedFileStore on each call, and random database
 * passphrases. Passphrases are themselves stored Base64-encoded in the encrypted namespace named
 * by DATABASE_KEYS, so databasePassphrase goes through the same cache as any other namespace.
 */
package com.tormevex.base.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SecureStorage {
    private static final String DATABASE_KEYS = "__secure_database_keys_v1";

    private static final Object DATABASE_KEY_LOCK = new Object();
    private static final Object PREFERENCE_CACHE_LOCK = new Object();
    private static final int MAX_CACHED_PREFERENCE_NAMESPACES = 32;
    // Access-ordered LRU cache of preference instances.
    private static final Map<String, SharedPreferences> PREFERENCES =
            new LinkedHashMap<String, SharedPreferences>(16, 0.75f, true) {
                // With access order, get also reorders entries, so every access must hold
                // PREFERENCE_CACHE_LOCK. Past 32 entries the least recently used namespace is
                // dropped, and a later request builds a fresh instance whose listener list starts
                // empty.
                @Override
                public boolean removeEldestEntry(Map.Entry<String, SharedPreferences> eldest) {
                    return size() > MAX_CACHED_PREFERENCE_NAMESPACES;
                }
            };

    private SecureStorage() {
    }

    public static SharedPreferences defaultPreferences(Context context) {
        Context app = context.getApplicationContext();
        return preferences(app, app.getPackageName() + "_preferences");
    }

    public static SharedPreferences preferences(Context context, String namespace) {
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        if (namespace == null || namespace.length() == 0) {
            throw new IllegalArgumentException("namespace is empty");
        }
        Context app = context.getApplicationContext();
        // The key carries the package name, so namespace "settings" in package p becomes
        // "p:settings".
        String cacheKey = app.getPackageName() + ":" + namespace;
        synchronized (PREFERENCE_CACHE_LOCK) {
            SharedPreferences cached = PREFERENCES.get(cacheKey);
            if (cached == null) {
                cached = new SecureSharedPreferences(app, namespace);
                PREFERENCES.put(cacheKey, cached);
            }
            return cached;
        }
    }

    public static EncryptedFileStore files(Context context) {
        return new EncryptedFileStore(context);
    }

    public static byte[] databasePassphrase(Context context, String databaseName) {
        SharedPreferences preferences = preferences(context, DATABASE_KEYS);
        String name = "db_" + databaseName;
        String encoded = preferences.getString(name, null);
        // Fast path without the lock once the passphrase already exists.
        if (encoded != null) {
            return Base64.decode(encoded, Base64.NO_WRAP);
        }
        synchronized (DATABASE_KEY_LOCK) {
            // Checked again under the lock so two threads racing on a new database cannot each
            // generate and return a different key.
            encoded = preferences.getString(name, null);
            if (encoded != null) {
                return Base64.decode(encoded, Base64.NO_WRAP);
            }
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            // commit is synchronous, so the key is stored before it is returned; a failed write
            // throws instead of returning an unsaved key.
            if (!preferences.edit().putString(name, Base64.encodeToString(key, Base64.NO_WRAP)).commit()) {
                throw new SecureStorageException("Unable to persist database passphrase");
            }
            return key;
        }
    }
}
