/*
 * Records and checks whether the current user finished the study loop once per day, for the
 * current baby. A completion is stored twice. It goes into private preferences as a timestamp
 * under a key built from the user key and the day. It also goes into the behavior log as two STUDY
 * rows. The today check reads the preference first and falls back to the log, while the weekly
 * count reads only the log. Every day comparison uses one shared yyyyMMdd formatter.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravavia.zanzan.data.BehaviorLogDatabase;
import com.bravavia.zanzan.data.LoopMetricsReporter;
import com.bravavia.zanzan.data.ProfileStore;
import com.bravavia.zanzan.data.SessionManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class DailyLoopTracker {
    public static final String PREFS_NAME = "zz_daily_loop";
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.US);

    /**
     * SimpleDateFormat is not thread-safe, so each use locks on the shared instance.
     */
    private static String formatDay(Date date) {
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(date);
        }
    }

    public static boolean isCompletedToday(Context context) {
        return isSameDay(lastCompletionTime(context));
    }

    /**
     * Synchronized so two callers cannot both pass the today check and log twice. It returns false
     * without writing when today is already done. commit writes the preference synchronously
     * before the log rows are added.
     */
    public static synchronized boolean markCompletedToday(Context context) {
        if (isCompletedToday(context)) return false;
        prefs(context).edit().putLong(todayKey(), System.currentTimeMillis()).commit();
        BehaviorLogDatabase db = BehaviorLogDatabase.getInstance(context);
        db.insertLogWithDetails(SessionManager.getUserId(), "STUDY", "daily_reflection_completed",
                SessionManager.getBabyId(), null);
        db.insertLogWithDetails(SessionManager.getUserId(), "STUDY", "daily_loop_completed",
                SessionManager.getBabyId(), null);
        LoopMetricsReporter.reportClickOnce(context, "first_daily_loop_completed");
        return true;
    }

    /**
     * Returns today's completion time in milliseconds, or 0. When the preference misses, only the
     * first 100 of today's STUDY rows are scanned for a reflection row whose content equals the
     * current baby id.
     */
    public static long lastCompletionTime(Context context) {
        long localTime = prefs(context).getLong(todayKey(), 0L);
        if (isSameDay(localTime)) {
            return localTime;
        }
        String userId = SessionManager.getUserId();
        if (userId == null || userId.length() == 0) return 0L;
        int today = Integer.parseInt(formatDay(new Date()));
        for (BehaviorLogDatabase.BehaviorLog row
                : BehaviorLogDatabase.getInstance(context)
                .queryByUserIdOperateTypeAndDay(userId, "STUDY", today, 0, 100)) {
            if ("daily_reflection_completed".equals(row.target)
                    && SessionManager.getBabyId().equals(row.content)) {
                return row.updateTime;
            }
        }
        return 0L;
    }

    public static int countCompletedThisWeek(Context context) {
        java.util.Calendar start = java.util.Calendar.getInstance();
        // Steps back to this week's Monday, since DAY_OF_WEEK runs from Sunday=1 to Saturday=7.
        // Monday gives (2+5)%7=0 days back, Wednesday (4+5)%7=2, and Sunday (1+5)%7=6.
        start.add(java.util.Calendar.DAY_OF_MONTH,
                -((start.get(java.util.Calendar.DAY_OF_WEEK) + 5) % 7));
        int startDay = Integer.parseInt(formatDay(start.getTime()));
        int today = Integer.parseInt(formatDay(new Date()));
        Set<Integer> days = new HashSet<>();
        String babyId = SessionManager.getBabyId();
        int offset = 0;
        List<BehaviorLogDatabase.BehaviorLog> rows;
        // Reads 200 rows per page and stops at a short page. The set keeps distinct days, so
        // several completions on one day count once.
        do {
            rows = BehaviorLogDatabase.getInstance(context)
                    .queryByUserIdAndDayRange(SessionManager.getUserId(), startDay, today, offset, 200);
            for (BehaviorLogDatabase.BehaviorLog row : rows) {
                if ("STUDY".equals(row.operateType)
                        && "daily_loop_completed".equals(row.target)
                        && babyId.equals(row.content)) {
                    days.add(row.updateDay);
                }
            }
            offset += rows.size();
        } while (rows.size() == 200);
        return days.size();
    }

    /**
     * Zero or negative times count as not today, which rejects the 0 meaning no completion.
     */
    public static boolean isSameDay(long time) {
        return time > 0L && formatDay(new Date(time))
                .equals(formatDay(new Date()));
    }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String todayKey() {
        return ProfileStore.currentSession().userKey + ":" + formatDay(new Date());
    }
}
