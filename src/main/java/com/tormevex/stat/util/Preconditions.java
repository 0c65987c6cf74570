/*
 * Static guards throwing with the caller's message: NullPointerException for null,
 * IllegalStateException off the main looper, including threads with none.
 */
package com.tormevex.stat.util;

import android.os.Looper;

public final class Preconditions {
    private Preconditions() {
    }

    public static void checkNotNull(Object reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
    }

    public static void checkUiThread(String message) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException(message);
        }
    }
}
