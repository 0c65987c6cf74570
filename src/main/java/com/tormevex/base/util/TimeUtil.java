package com.tormevex.base.util;

import java.util.Locale;

public class TimeUtil {

    /** A duration in seconds as "mm:ss", or "h:mm:ss" from one hour on; null gives "00:00". */
    public static String getTimestr(Integer seconds) {
        return format(seconds == null ? 0 : seconds);
    }

    /** Time left, given in milliseconds, in the same form as getTimestr. */
    public static String getLeftTime(int millis) {
        return format(millis / 1000);
    }

    private static String format(int total) {
        if (total < 0) {
            total = 0;
        }
        int h = total / 3600, m = total % 3600 / 60, s = total % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%02d:%02d", m, s);
    }
}
