/*
 * Keeps a six-digit parent password and a biometric flag per account in the "gdn_parent" secure
 * preferences, under keys built by accountKey. Passwords are stored as a salted PBKDF2 string of
 * five "$"-separated fields and checked by re-deriving with the stored algorithm, iterations and
 * salt, then comparing with MessageDigest.isEqual. Each password and flag operation works on an
 * Account snapshot and checks isCurrent(), so entries of an account that has signed out are
 * neither read nor written.
 */
package com.bravavia.zanzan.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.tormevex.base.storage.SecureStorage;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class ParentPassword {
    public static final String PREFS_NAME = "gdn_parent";
    public static final String PWD_HASH_KEY = "pwd_hash";
    public static final String BIO_ON_KEY = "bio_on";

    /**
     * Used for new hashes; matchesHash accepts stored counts from 100,000 to 2,000,000, so raising
     * this leaves older hashes verifiable.
     */
    public static final int PBKDF2_ITERATIONS = 150_000;
    public static final int KEY_LENGTH_BITS = 256;
    public static final int SALT_LENGTH_BYTES = 16;
    private static final String HASH_TOKEN_SEPARATOR = "$";
    private static final String HASH_PREFIX = "v2";

    public static boolean hasPassword(Context context) {
        Account account = Account.current();
        return account.isCurrent()
                && !getPrefs(context).getString(accountKey(account, PWD_HASH_KEY), "").isEmpty();
    }

    public static boolean verifyPassword(Context context, String password) {
        return verifyPasswordFor(context, password, Account.current());
    }

    public static boolean verifyPasswordFor(Context context, String password, Account expectedAccount) {
        if (!expectedAccount.isCurrent()) return false;
        String stored = getPrefs(context).getString(accountKey(expectedAccount, PWD_HASH_KEY), "");
        // isCurrent() is checked again after the slow derivation, so a session that switched
        // meanwhile gets false.
        return !stored.isEmpty() && matchesHash(password, stored) && expectedAccount.isCurrent();
    }

    public static boolean setPassword(Context context, String password) {
        return setPasswordFor(context, password, Account.current());
    }

    public static boolean setPasswordFor(Context context, String password, Account expectedAccount) {
        // Only exactly six ASCII digits pass; "12345" or "12a456" return false without touching
        // storage.
        if (!expectedAccount.isCurrent() || password == null || !password.matches("[0-9]{6}")) return false;
        String hash = hashPassword(password);
        // Rechecked after 150,000 PBKDF2 rounds so the hash is not written for an account that
        // signed out during hashing; commit() then reports whether the write succeeded.
        if (!expectedAccount.isCurrent()) return false;
        return getPrefs(context).edit().putString(accountKey(expectedAccount, PWD_HASH_KEY), hash).commit();
    }

    public static boolean isBiometricEnabled(Context context) {
        Account account = Account.current();
        return account.isCurrent()
                && hasPassword(context)
                && getPrefs(context).getBoolean(accountKey(account, BIO_ON_KEY), false);
    }

    public static void setBiometricEnabled(Context context, boolean enabled) {
        Account account = Account.current();
        // Turning the flag off needs only a current account, but turning it on also needs a stored
        // password.
        if (account.isCurrent() && (!enabled || hasPassword(context))) {
            getPrefs(context).edit().putBoolean(accountKey(account, BIO_ON_KEY), enabled).apply();
        }
    }

    public static void clearPassword(Context context) {
        clearCredentials(context, Account.current());
    }

    public static boolean clearCredentials(Context context, Account expectedAccount) {
        // Hash and flag are removed in one committed edit; a non-current account returns false
        // with nothing removed.
        return expectedAccount.isCurrent()
                && getPrefs(context)
                        .edit()
                        .remove(accountKey(expectedAccount, PWD_HASH_KEY))
                        .remove(accountKey(expectedAccount, BIO_ON_KEY))
                        .commit();
    }

    public static SharedPreferences getPrefs(Context context) {
        return SecureStorage.preferences(context, PREFS_NAME);
    }

    /** Produces "v2$algorithm$iterations$salt$key" with Base64 salt and key. */
    public static String hashPassword(String password) {
        try {
            String algorithm = pickPbkdf2Algorithm();
            byte[] salt = new byte[SALT_LENGTH_BYTES];
            // A fresh 16-byte salt per call makes two hashes of the same password differ.
            new SecureRandom().nextBytes(salt);
            byte[] key = deriveKey(password, salt, PBKDF2_ITERATIONS, algorithm);
            return HASH_PREFIX + HASH_TOKEN_SEPARATOR + algorithm + HASH_TOKEN_SEPARATOR
                    + PBKDF2_ITERATIONS + HASH_TOKEN_SEPARATOR
                    + Base64.encodeToString(salt, Base64.NO_WRAP) + HASH_TOKEN_SEPARATOR
                    + Base64.encodeToString(key, Base64.NO_WRAP);
        } catch (Exception error) {
            throw new IllegalStateException("Unable to protect parent password", error);
        }
    }

    public static boolean matchesHash(String password, String stored) {
        try {
            // Limit -1 keeps a trailing empty field, so "v2$a$150000$s$" gives five parts with an
            // empty key instead of four.
            String[] parts = stored.split("\\$", -1);
            if (parts.length != 5 || !HASH_PREFIX.equals(parts[0])) {
                return false;
            }
            // The algorithm comes from the stored string, so hashes made with the SHA1 fallback
            // still verify.
            String algorithm = parts[1];
            int iterations = Integer.parseInt(parts[2]);
            if (iterations < 100_000 || iterations > 2_000_000) {
                return false;
            }
            byte[] salt = Base64.decode(parts[3], Base64.NO_WRAP);
            byte[] expected = Base64.decode(parts[4], Base64.NO_WRAP);
            byte[] actual = deriveKey(password, salt, iterations, algorithm);
            return MessageDigest.isEqual(expected, actual);
        } catch (Exception error) {
            // Bad numbers, bad Base64 or an unknown algorithm count as a mismatch, never an
            // exception.
            return false;
        }
    }

    public static byte[] deriveKey(String password, byte[] salt, int iterations, String algorithm)
            throws Exception {
        char[] chars = (password == null ? "" : password).toCharArray();
        PBEKeySpec spec = new PBEKeySpec(chars, salt, iterations, KEY_LENGTH_BITS);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm);
            return factory.generateSecret(spec).getEncoded();
        } finally {
            // The spec's copy of the password is wiped even when key generation throws.
            spec.clearPassword();
        }
    }

    /**
     * Uses HMAC-SHA256 when the platform provides it, otherwise HMAC-SHA1; the choice is recorded
     * in each hash.
     */
    public static String pickPbkdf2Algorithm() {
        try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return "PBKDF2WithHmacSHA256";
        } catch (Exception ignored) {
            return "PBKDF2WithHmacSHA1";
        }
    }

    /** Preference key scoped to the account, with its user id URL-safe Base64 encoded. */
    public static String accountKey(Account account, String suffix) {
        // For user "ab" this gives "account_YWI=_pwd_hash"; URL_SAFE alone keeps the "=" padding.
        String userId = Base64.encodeToString(
                account.getUserId().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP);
        return "account_" + userId + "_" + suffix;
    }
}
