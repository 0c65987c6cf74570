package push.message;

import android.util.Log;

/** Log of the push message parsing: info and error lines under the caller's tag. */
public final class AppLogger {
    private AppLogger() {}

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
