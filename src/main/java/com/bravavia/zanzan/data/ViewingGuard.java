/*
 * Decides whether playback may continue from three inputs: a daily minute limit and a sleep window
 * kept in static volatile fields, which refreshConfig loads from the parent-control service;
 * per-baby, per-day played seconds in the "gdn_watch" secure preferences, added by
 * addPlayedSeconds; and on/off switches read via SuperDataMan. getGuardMessage checks the sleep
 * window before the daily limit and returns the text to show, or null to allow playback. Before
 * any refresh or setter call, the limit is 45 minutes and the empty sleep times fall back to
 * 21:00–07:00.
 */
package com.bravavia.zanzan.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.tormevex.base.http.SuperDataMan;
import com.tormevex.base.storage.SecureStorage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ViewingGuard {
    public static final int DEFAULT_DAILY_LIMIT_MIN = 45;

    public static final String PLAYED_SEC_KEY_PREFIX = "gdn_played_sec_";
    public static final String WATCH_PREFS_NAME = "gdn_watch";

    /**
     * Volatile because refreshConfig's callback and the setters write these while playback checks
     * read them.
     */
    public static volatile int dailyLimitMin = DEFAULT_DAILY_LIMIT_MIN;
    public static volatile String sleepStart = "";
    public static volatile String sleepEnd = "";

    public static final String DEFAULT_SLEEP_START = "21:00";
    public static final String DEFAULT_SLEEP_END = "07:00";

    public static void refreshConfig(Runnable callback) {
        String babyId = SessionManager.getBabyId();
        // With no baby id nothing is fetched, the current values stay, and the callback runs at
        // once.
        if (babyId == null || babyId.length() == 0) {
            if (callback != null) {
                callback.run();
            }
            return;
        }

        ZanzanApiClient.getInstance().fetchParentControl(babyId, new HttpModuleHandleListener() {
            @Override
            public void onComplete(Object extra, Object httpResult) {
                // Any other result type leaves the settings as they were but still runs the
                // callback.
                if (httpResult instanceof ControlResponse) {
                    ControlResponse response = (ControlResponse) httpResult;
                    ParentControl control = response.control;
                    if (control != null) {
                        // A zero or negative server limit becomes 45, e.g. 0 gives 45 and 60 stays
                        // 60.
                        dailyLimitMin = control.dailyLimit > 0 ? control.dailyLimit : DEFAULT_DAILY_LIMIT_MIN;
                        Log.e("GUARD_DIAG", "refresh dailyLimit(服务端)=" + control.dailyLimit + " -> dailyLimitMin=" + dailyLimitMin);
                        sleepStart = control.sleepStart == null ? "" : control.sleepStart.trim();
                        sleepEnd = control.sleepEnd == null ? "" : control.sleepEnd.trim();
                    } else {
                        // A missing control object resets only the limit; the previous sleep times
                        // stay.
                        dailyLimitMin = DEFAULT_DAILY_LIMIT_MIN;
                    }
                }
                if (callback != null) {
                    callback.run();
                }
            }

            @Override
            public void onFail(Object extra, String msg) {
                // Failure keeps the cached values and still runs the callback so the caller can
                // proceed.
                if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    public static boolean isGuardEnabled() {
        return getBooleanPref("pc_sw_guard", true);
    }

    public static boolean isLockEnabled() {
        return getBooleanPref("pc_sw_lock", true);
    }

    public static boolean isNightModeEnabled() {
        return getBooleanPref("pc_sw_night", true);
    }

    public static void addPlayedSeconds(Context context, long deltaSeconds) {
        // Zero or negative deltas are ignored, so the stored total never drops.
        if (deltaSeconds <= 0) {
            return;
        }
        SharedPreferences preferences = SecureStorage.preferences(context, WATCH_PREFS_NAME);
        // The key carries baby id and date, so each baby starts each day at zero.
        String key = buildTodayPlayKey();
        long playedSeconds = preferences.getLong(key, 0L);
        preferences.edit().putLong(key, playedSeconds + deltaSeconds).apply();
    }

    public static boolean isInSleepWindow() {
        if (!isGuardEnabled() || !isNightModeEnabled()) {
            return false;
        }

        String start = sleepStart == null ? "" : sleepStart.trim();
        String end = sleepEnd == null ? "" : sleepEnd.trim();
        // Each end falls back on its own; start "22:00" with an empty end gives 22:00 to 07:00.
        if (parseMinutesOfDay(start) < 0) {
            start = DEFAULT_SLEEP_START;
        }
        if (parseMinutesOfDay(end) < 0) {
            end = DEFAULT_SLEEP_END;
        }

        int startMinute = parseMinutesOfDay(start);
        int endMinute = parseMinutesOfDay(end);
        if (startMinute < 0 || endMinute < 0 || startMinute == endMinute) {
            return false;
        }

        Calendar calendar = Calendar.getInstance();
        // Minutes since local midnight; 21:30 gives 1290, inside the default 1260 to 420 window by
        // the wrap-around test.
        int currentMinute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        // Start is inclusive and end exclusive; for 13:00 to 15:00, 15:00 itself is outside.
        if (startMinute < endMinute) {
            return currentMinute >= startMinute && currentMinute < endMinute;
        }
        // The window wraps past midnight.
        return currentMinute >= startMinute || currentMinute < endMinute;
    }

    public static boolean exceedsDailyLimit(Context context, int upcomingMinutes) {
        if (!isGuardEnabled() || dailyLimitMin <= 0) {
            return false;
        }
        // Whole played minutes plus the next item, negative counted as zero, block once they reach
        // the limit; 40 played plus 5 upcoming reaches 45 and blocks.
        return getPlayedMinutesToday(context) + Math.max(0, upcomingMinutes) >= dailyLimitMin;
    }

    public static boolean willExceedDailyLimit(Context context, int upcomingMinutes) {
        return exceedsDailyLimit(context, upcomingMinutes);
    }

    public static String getSleepMessage() {
        if (isInSleepWindow()) {
            return "现在是夜间休息时段，先去睡觉吧～";
        }
        return null;
    }

    public static int getDailyLimitMin() {
        return dailyLimitMin;
    }

    public static int getDailyLimitMinutes() {
        return dailyLimitMin;
    }

    /**
     * Stores the value as given, unlike refreshConfig, so zero or less makes exceedsDailyLimit
     * always false.
     */
    public static void setDailyLimitMin(int dailyLimitMin) {
        ViewingGuard.dailyLimitMin = dailyLimitMin;
    }

    public static void setSleepStart(String sleepStart) {
        ViewingGuard.sleepStart = sleepStart;
    }

    public static void setSleepEnd(String sleepEnd) {
        ViewingGuard.sleepEnd = sleepEnd;
    }

    public static int getRemainingMinutes(Context context) {
        if (dailyLimitMin <= 0) {
            return 0;
        }
        // Clamped at zero; limit 45 with 50 played gives 0, not -5.
        return Math.max(dailyLimitMin - getPlayedMinutesToday(context), 0);
    }

    public static String getGuardMessage(Context context, int nextContentMinutes) {
        if (!isGuardEnabled()) {
            return null;
        }
        if (isInSleepWindow()) {
            return "现在是夜间休息时段，先去睡觉吧～";
        }
        // The daily limit blocks only with the lock switch on, while the sleep check depends on
        // the night switch inside isInSleepWindow.
        if (isLockEnabled() && exceedsDailyLimit(context, nextContentMinutes)) {
            return "今天的观看时间到啦，休息一下眼睛吧～";
        }
        return null;
    }

    public static boolean getBooleanPref(String key, boolean defaultValue) {
        try {
            // Switches are stored as "1" or "0"; any other stored value reads as off.
            String value = SuperDataMan.getPref(key, defaultValue ? "1" : "0");
            return "1".equals(value);
        } catch (Throwable ignored) {
            return defaultValue;
        }
    }

    /** Parses "HH:mm" into minutes of the day, or -1 if malformed. */
    public static int parseMinutesOfDay(String value) {
        if (value == null) {
            return -1;
        }
        // split drops trailing empty parts, so "21:" yields one part and returns -1; "07:30" gives
        // 450.
        String[] parts = value.split(":");
        if (parts.length != 2) {
            return -1;
        }
        try {
            int hour = Integer.parseInt(parts[0].trim());
            int minute = Integer.parseInt(parts[1].trim());
            return hour * 60 + minute;
        } catch (Exception e) {
            return -1;
        }
    }

    public static String buildTodayPlayKey() {
        // Formatted in the default time zone, so the count rolls over at local midnight.
        String date = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
        return PLAYED_SEC_KEY_PREFIX + SessionManager.getBabyId() + "_" + date;
    }

    public static int getPlayedMinutesToday(Context context) {
        SharedPreferences preferences = SecureStorage.preferences(context, WATCH_PREFS_NAME);
        long playedSeconds = preferences.getLong(buildTodayPlayKey(), 0L);
        // Integer division drops partial minutes, so 119 seconds counts as 1.
        return (int) (playedSeconds / 60L);
    }
}
