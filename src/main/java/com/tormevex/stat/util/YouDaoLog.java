package com.tormevex.stat.util;

import android.util.Log;

/** Debug log of the stats code. */
public class YouDaoLog {
    private static final String TAG = "YouDaoLog";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String msg, Throwable t) {
        Log.d(TAG, msg, t);
    }
}
