/*
 * Wraps four native functions from a library loaded once when the class initialises, and keeps
 * their failures from reaching callers. Each public method checks that the library loaded and that
 * the context is present, passes the application context to native code, and catches any
 * Throwable. On failure, decrypt returns its input unchanged, sign and getDesKey return an empty
 * string, and getVideoKey returns null.
 */
package com.tormevex.base.util;

import android.content.Context;
import android.util.Log;

public final class NativeCrypto {
    private static boolean sLoaded = false;

    static {
        // Catching Throwable covers UnsatisfiedLinkError; sLoaded then stays false, so no native
        // method is reached while unlinked.
        try {
            System.loadLibrary("subcrypto");
            sLoaded = true;
        } catch (Throwable e) {
            sLoaded = false;
        }
    }

    private NativeCrypto() {
    }

    public static String decrypt(Context ctx, String input) {
        // Null or empty input skips native code and is returned as is.
        if (input == null || input.length() == 0) {
            return input;
        }
        if (!sLoaded || ctx == null) {
            return input;
        }
        try {
            String r = nativeDecrypt(ctx.getApplicationContext(), input);
            // A null native result counts as failure.
            return r != null ? r : input;
        } catch (Throwable e) {
            return input;
        }
    }

    public static String sign(Context ctx, String input) {
        if (input == null || input.length() == 0) {
            return "";
        }
        if (!sLoaded || ctx == null) {
            return "";
        }
        try {
            String r = nativeSign(ctx.getApplicationContext(), input);
            return r != null ? r : "";
        } catch (Throwable e) {
            return "";
        }
    }

    public static byte[] getVideoKey(Context ctx) {
        if (!sLoaded || ctx == null) {
            return null;
        }
        try {
            return nativeGetVideoKey(ctx.getApplicationContext());
        } catch (Throwable e) {
            return null;
        }
    }

    public static String getDesKey(Context ctx) {
        if (!sLoaded || ctx == null) {
            return "";
        }
        try {
            String r = nativeGetDesKey(ctx.getApplicationContext());
            return r != null ? r : "";
        } catch (Throwable e) {
            Log.e("NativeCrypto", "getDesKey error", e);
            return "";
        }
    }

    private static native String nativeDecrypt(Context ctx, String input);

    private static native String nativeSign(Context ctx, String input);

    private static native byte[] nativeGetVideoKey(Context ctx);

    private static native String nativeGetDesKey(Context ctx);
}
