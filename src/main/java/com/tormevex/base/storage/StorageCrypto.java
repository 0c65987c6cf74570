/*
 * Seals byte arrays with AES-GCM and opens the envelopes it produced, binding each to
 * caller-supplied associated data. encrypt and decrypt both get their key from key(), which caches
 * one key per alias in a static map shared by every instance. The aad given to decrypt must equal
 * the one given to encrypt, or the tag check fails and a SecureStorageException is thrown.
 */
package com.tormevex.base.storage;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-GCM for the secure stores. The key lives in the Android Keystore under one alias per
 * package. Where no Android Keystore exists (a plain JVM host), a random key is kept in memory
 * for the life of the process, so nothing written there outlives it.
 * Envelope: version byte, 12-byte IV, ciphertext with its 16-byte tag.
 */
final class StorageCrypto {
    /**
     * Leading byte of every envelope; decrypt rejects any envelope whose first byte differs.
     */
    private static final byte VERSION = 1;
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    /**
     * Guarded by its own monitor in key(), so concurrent first calls for one alias create only one
     * key.
     */
    private static final Map<String, SecretKey> PROCESS_KEYS = new HashMap<>();

    private final String alias;

    StorageCrypto(String packageName) {
        // Example: package com.example gives the alias com.example.secure_storage.v1.
        this.alias = packageName + ".secure_storage.v1";
    }

    byte[] encrypt(byte[] plaintext, byte[] aad) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher makes a fresh random one per call, which a Keystore
            // GCM key requires by default.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] iv = cipher.getIV();
            cipher.updateAAD(aad);
            byte[] sealed = cipher.doFinal(plaintext);
            // Example: 10 plaintext bytes seal to 26 bytes (plus the 16-byte tag), so the envelope
            // is 1 + 12 + 26 = 39 bytes.
            return ByteBuffer.allocate(1 + IV_LENGTH + sealed.length).put(VERSION).put(iv).put(sealed).array();
        } catch (Exception e) {
            throw new SecureStorageException("Unable to encrypt", e);
        }
    }

    byte[] decrypt(byte[] envelope, byte[] aad) {
        // The minimum is 1 + 12 + 16 = 29 bytes, an empty plaintext's envelope; a shorter or null
        // envelope fails before any key lookup.
        if (envelope == null || envelope.length < 1 + IV_LENGTH + TAG_BITS / 8 || envelope[0] != VERSION) {
            throw new SecureStorageException("Unsupported envelope");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, envelope, 1, IV_LENGTH));
            cipher.updateAAD(aad);
            // Everything after the IV is ciphertext plus tag; altered bytes, another key or
            // different aad make doFinal throw, which is wrapped below.
            return cipher.doFinal(envelope, 1 + IV_LENGTH, envelope.length - 1 - IV_LENGTH);
        } catch (Exception e) {
            throw new SecureStorageException("Unable to decrypt", e);
        }
    }

    private SecretKey key() throws Exception {
        synchronized (PROCESS_KEYS) {
            SecretKey key = PROCESS_KEYS.get(alias);
            if (key == null) {
                // Once the store has loaded, a failure to read or create the entry propagates out
                // of key() instead of falling back to a memory key.
                key = keystoreKey();
                if (key == null) {
                    KeyGenerator generator = KeyGenerator.getInstance("AES");
                    generator.init(256);
                    key = generator.generateKey();
                }
                PROCESS_KEYS.put(alias, key);
            }
            return key;
        }
    }

    /** The Keystore key, created on first use; null where there is no Android Keystore. */
    private SecretKey keystoreKey() throws Exception {
        KeyStore store;
        try {
            store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
        } catch (Exception e) {
            // Any failure to get or load the provider counts as no Keystore, sending key() to the
            // in-memory key.
            return null;
        }
        KeyStore.Entry entry = store.getEntry(alias, null);
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }
}
