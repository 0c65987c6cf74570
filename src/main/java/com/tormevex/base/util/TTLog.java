package com.tormevex.base.util;

import android.util.Log;

import com.tormevex.base.UserConfig;

/** Debug log, written only in debug builds (UserConfig.DEBUG_FLAG). */
public class TTLog {
    private static final String TAG = "TTLog";

    public static void d(String msg) {
        if (UserConfig.DEBUG_FLAG) {
            Log.d(TAG, String.valueOf(msg));
        }
    }
}
