package com.tormevex.base.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

final class SecureSharedPreferences implements SharedPreferences {
    private static final byte VALUE_VERSION = 1;
    private static final byte TYPE_STRING = 1;
    private static final byte TYPE_STRING_SET = 2;
    private static final byte TYPE_INT = 3;
    private static final byte TYPE_LONG = 4;
    private static final byte TYPE_FLOAT = 5;
    private static final byte TYPE_BOOLEAN = 6;

    private final String namespace;

    private final StorageCrypto crypto;

    private final SharedPreferences encryptedPreferences;

    private final CopyOnWriteArrayList<WeakReference<OnSharedPreferenceChangeListener>>
            listeners = new CopyOnWriteArrayList<>();

    public SecureSharedPreferences(Context context, String namespace) {
        Context app = context.getApplicationContext();
        this.namespace = namespace;
        crypto = new StorageCrypto(app.getPackageName());
        encryptedPreferences = app.getSharedPreferences(secureFileName(namespace), Context.MODE_PRIVATE);
    }

    // Stored keys are hashed together with the namespace so the original key names are not visible on disk.
    private String storageKey(String key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((namespace + '\u0000' + key).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception e) {
            throw new SecureStorageException("Unable to hash preference key", e);
        }
    }

    private byte[] aad(String storageKey) {
        return ("pref-v1:" + namespace + ":" + storageKey).getBytes(StandardCharsets.UTF_8);
    }

    private static Object copyIfSet(Object value) {
        if (value instanceof Set) {
            return new HashSet<>((Set<?>) value);
        }
        return value;
    }

    @Override
    public Map<String, ?> getAll() {
        Map<String, Object> values = new HashMap<>();
        for (Map.Entry<String, ?> entry : encryptedPreferences.getAll().entrySet()) {
            if (!(entry.getValue() instanceof String)) {
                continue;
            }
            DecodedValue decoded = decrypt(entry.getKey(), (String) entry.getValue());
            if (decoded != null) {
                values.put(decoded.key, copyIfSet(decoded.value));
            }
        }
        return Collections.unmodifiableMap(values);
    }

    @Override
    public String getString(String key, String defaultValue) {
        Object value = read(key);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof String) {
            return (String) value;
        }
        throw new ClassCastException(key + " is not a String");
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        Object value = read(key);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Set<?>) {
            return new HashSet<>((Set<String>) value);
        }
        throw new ClassCastException(key + " is not a String set");
    }

    @Override
    public int getInt(String key, int defaultValue) {
        Object value = read(key);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Integer) {
            return (Integer) value;
        }
        throw new ClassCastException(key + " is not an int");
    }

    @Override
    public long getLong(String key, long defaultValue) {
        Object value = read(key);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Long) {
            return (Long) value;
        }
        throw new ClassCastException(key + " is not a long");
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        Object value = read(key);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Float) {
            return (Float) value;
        }
        throw new ClassCastException(key + " is not a float");
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = read(key);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        throw new ClassCastException(key + " is not a boolean");
    }

    @Override
    public boolean contains(String key) {
        return encryptedPreferences.contains(storageKey(key));
    }

    @Override
    public Editor edit() {
        return new SecureEditor();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        if (listener == null) {
            return;
        }
        for (WeakReference<OnSharedPreferenceChangeListener> reference : listeners) {
            OnSharedPreferenceChangeListener existing = reference.get();
            if (existing == listener) {
                return;
            }
            if (existing == null) {
                listeners.remove(reference);
            }
        }
        listeners.add(new WeakReference<>(listener));
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        for (WeakReference<OnSharedPreferenceChangeListener> reference : listeners) {
            OnSharedPreferenceChangeListener existing = reference.get();
            if (existing == null || existing == listener) {
                listeners.remove(reference);
            }
        }
    }

    private Object read(String key) {
        String storageKey = storageKey(key);
        String encrypted = encryptedPreferences.getString(storageKey, null);
        DecodedValue decoded = encrypted == null ? null : decrypt(storageKey, encrypted);
        if (decoded == null || !key.equals(decoded.key)) {
            return null;
        }
        return copyIfSet(decoded.value);
    }

    private DecodedValue decrypt(String storageKey, String encrypted) {
        try {
            byte[] envelope = Base64.decode(encrypted, Base64.NO_WRAP);
            byte[] plaintext = crypto.decrypt(envelope, aad(storageKey));
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(plaintext));
            if (input.readByte() != VALUE_VERSION) {
                return null;
            }
            String originalKey = readString(input);
            byte type = input.readByte();
            Object value;
            switch (type) {
                case TYPE_STRING:
                    value = readString(input);
                    break;
                case TYPE_STRING_SET:
                    int count = input.readInt();
                    if (count < 0 || count > 100_000) {
                        return null;
                    }
                    HashSet<String> values = new HashSet<>();
                    for (int i = 0; i < count; i++) {
                        values.add(readString(input));
                    }
                    value = values;
                    break;
                case TYPE_INT:
                    value = input.readInt();
                    break;
                case TYPE_LONG:
                    value = input.readLong();
                    break;
                case TYPE_FLOAT:
                    value = input.readFloat();
                    break;
                case TYPE_BOOLEAN:
                    value = input.readBoolean();
                    break;
                default:
                    return null;
            }
            return new DecodedValue(originalKey, value);
        } catch (Exception ignored) {
            return null;
        }
    }

    private String encrypt(String storageKey, String key, Object value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeByte(VALUE_VERSION);
            writeString(output, key);
            if (value instanceof String || value == null) {
                output.writeByte(TYPE_STRING);
                writeString(output, (String) value);
            } else if (value instanceof Set<?>) {
                output.writeByte(TYPE_STRING_SET);
                Set<String> values = (Set<String>) value;
                output.writeInt(values.size());
                for (String item : values) {
                    writeString(output, item);
                }
            } else if (value instanceof Integer) {
                output.writeByte(TYPE_INT);
                output.writeInt((Integer) value);
            } else if (value instanceof Long) {
                output.writeByte(TYPE_LONG);
                output.writeLong((Long) value);
            } else if (value instanceof Float) {
                output.writeByte(TYPE_FLOAT);
                output.writeFloat((Float) value);
            } else if (value instanceof Boolean) {
                output.writeByte(TYPE_BOOLEAN);
                output.writeBoolean((Boolean) value);
            } else {
                throw new IllegalArgumentException("Unsupported preference type");
            }
            output.flush();
            byte[] envelope = crypto.encrypt(bytes.toByteArray(), aad(storageKey));
            return Base64.encodeToString(envelope, Base64.NO_WRAP);
        } catch (SecureStorageException e) {
            throw e;
        } catch (Exception e) {
            throw new SecureStorageException("Unable to encode preference " + key, e);
        }
    }

    // A length of -1 marks a null string.
    private static void writeString(DataOutputStream output, String value) throws Exception {
        if (value == null) {
            output.writeInt(-1);
            return;
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    private static String readString(DataInputStream input) throws Exception {
        int length = input.readInt();
        if (length == -1) {
            return null;
        }
        if (length < 0 || length > 16 * 1024 * 1024) {
            throw new IllegalArgumentException("Invalid string length");
        }
        byte[] bytes = new byte[length];
        input.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static String secureFileName(String namespace) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(namespace.getBytes(StandardCharsets.UTF_8));
            return "secure_pref_v1_" + Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception e) {
            throw new SecureStorageException("Unable to create secure preference name", e);
        }
    }

    private void notifyChanged(Set<String> keys) {
        for (String key : keys) {
            for (WeakReference<OnSharedPreferenceChangeListener> reference : listeners) {
                OnSharedPreferenceChangeListener listener = reference.get();
                if (listener == null) {
                    listeners.remove(reference);
                    continue;
                }
                listener.onSharedPreferenceChanged(this, key);
            }
        }
    }

    public static final class DecodedValue {
        final String key;
        final Object value;

        public DecodedValue(String key, Object value) {
            this.key = key;
            this.value = value;
        }
    }

    public final class SecureEditor implements Editor {
        private final Map<String, Object> updates = new HashMap<>();
        private final Set<String> removals = new HashSet<>();
        private boolean clear;

        @Override
        public Editor putString(String key, String value) {
            return put(key, value);
        }

        @Override
        public Editor putStringSet(String key, Set<String> values) {
            return put(key, values == null ? null : new HashSet<>(values));
        }

        @Override
        public Editor putInt(String key, int value) {
            return put(key, value);
        }

        @Override
        public Editor putLong(String key, long value) {
            return put(key, value);
        }

        @Override
        public Editor putFloat(String key, float value) {
            return put(key, value);
        }

        @Override
        public Editor putBoolean(String key, boolean value) {
            return put(key, value);
        }

        @Override
        public Editor remove(String key) {
            updates.remove(key);
            removals.add(key);
            return this;
        }

        @Override
        public Editor clear() {
            clear = true;
            return this;
        }

        @Override
        public boolean commit() {
            Set<String> changed = changedKeys();
            boolean committed = prepare().commit();
            if (committed) {
                notifyChanged(changed);
            }
            return committed;
        }

        @Override
        public void apply() {
            Set<String> changed = changedKeys();
            prepare().apply();
            notifyChanged(changed);
        }

        private SharedPreferences.Editor put(String key, Object value) {
            if (key == null) {
                throw new NullPointerException("key == null");
            }
            if (value == null) {
                return remove(key);
            }
            updates.put(key, value);
            removals.remove(key);
            return this;
        }

        private Set<String> changedKeys() {
            Set<String> changed = new HashSet<>();
            if (clear) {
                changed.addAll(getAll().keySet());
            }
            changed.addAll(removals);
            changed.addAll(updates.keySet());
            return changed;
        }

        private SharedPreferences.Editor prepare() {
            SharedPreferences.Editor editor = encryptedPreferences.edit();
            if (clear) {
                editor.clear();
            }
            for (String key : removals) {
                editor.remove(storageKey(key));
            }
            for (Map.Entry<String, Object> update : updates.entrySet()) {
                String storageKey = storageKey(update.getKey());
                editor.putString(storageKey, encrypt(storageKey, update.getKey(), update.getValue()));
            }
            return editor;
        }
    }
}
