package com.tormevex.base;

/**
 * The DES key comes from the app's native library. Where that library is not loaded this returns
 * null, and EncryptUtil uses its own fallback key.
 */
public class KeyUtils {
    private static boolean loaded;

    static {
        try {
            System.loadLibrary("keyutils");
            loaded = true;
        } catch (Throwable e) {
            loaded = false;
        }
    }

    public static String getDefaultStrFromJNI() {
        if (!loaded) {
            return null;
        }
        try {
            return getDefaultStr();
        } catch (Throwable e) {
            return null;
        }
    }

    private static native String getDefaultStr();
}
