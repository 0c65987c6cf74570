/*
 * Posts one reminder notification a day, from an alarm that fires inside a 30-minute window
 * starting at 19:30. The receiver re-arms the alarm first, then stops if push is off, no baby is
 * selected, the app is visible or notifications are not allowed. Otherwise a worker thread runs
 * sendDailyReminder. It tries the VIP-expiry reminder first and falls back to a daily or Sunday
 * weekly reminder. Both paths share one notification id and a single "last_sent" preference, keyed
 * by user, baby, day and kind, and log each send to BehaviorLogDatabase. Growth saved through
 * saveGrowth feeds the "next theme" hint added to daily text.
 */
package com.bravavia.zanzan.ui;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.tormevex.base.http.SuperDataMan;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.BehaviorLogDatabase;
import com.bravavia.zanzan.data.SessionManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import androidx.core.content.ContextCompat;

public final class ZzRetentionReminder extends BroadcastReceiver {
    public static final String ACTION_RETENTION_REMINDER = "com.bravavia.zanzan.RETENTION_REMINDER";
    public static final String EXTRA_KIND = "zz_retention_kind";
    public static final String CHANNEL_ID = "zanzan_growth";
    public static final String PREFS_NAME = "zz_retention_reminder";
    /**
     * This is read through SuperDataMan with a default of true, so reminders stay on until the
     * value is explicitly stored as false.
     */
    public static final String PUSH_PREF_KEY = "gdn_set_push";
    /**
     * This is the request code for the alarm broadcast and for the daily reminder's content
     * intent. One is a broadcast and the other an activity PendingIntent, so they are separate
     * entries.
     */
    public static final int ALARM_REQUEST_CODE = 7301;
    /**
     * Both reminder kinds post under this id, so a newer reminder replaces the older one. It is
     * also the request code for the VIP content intent and the id that cancelReminders clears.
     */
    public static final int NOTIFICATION_ID = 7302;

    @Override
    public void onReceive(Context context, Intent intent) {
        // 每次收到广播后先排好下一次闹钟。
        scheduleDailyAlarm(context);
        // Broadcasts with any other action, or a null intent, only re-arm the alarm.
        if (intent == null || !ACTION_RETENTION_REMINDER.equals(intent.getAction())) {
            return;
        }
        if (!SuperDataMan.getPref(PUSH_PREF_KEY, true)) {
            return;
        }
        // The alarm is already re-armed at this point, so a skipped evening is simply tried again
        // the next day.
        if (SessionManager.getBabyId().isEmpty() || isAppInForeground(context) || !canPostNotifications(context)) {
            return;
        }
        // 通知发送放到后台线程，避免阻塞广播。
        final PendingResult pendingResult = goAsync();
        // The application context is captured because the worker thread keeps running after
        // onReceive returns.
        final Context applicationContext = context.getApplicationContext();
        new Thread(() -> {
            try {
                sendDailyReminder(applicationContext);
            } finally {
                // This runs in finally so the async broadcast is released even if sending throws.
                // Otherwise the system would treat the receiver as still busy.
                pendingResult.finish();
            }
        }, "zz-retention").start();
    }

    public static void scheduleDailyAlarm(Context context) {
        Context appContext = context.getApplicationContext();
        if (!SuperDataMan.getPref(PUSH_PREF_KEY, true)) {
            // When push is turned off, the pending alarm is removed and any shown reminder is
            // cleared, instead of scheduling.
            cancelReminders(appContext);
            return;
        }
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, 19);
        next.set(Calendar.MINUTE, 30);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // Example: called at 20:00, today's 19:30 has passed, so tomorrow at 19:30 is used. A call
        // at exactly 19:30 also moves to tomorrow because of the <=.
        if (next.getTimeInMillis() <= System.currentTimeMillis()) {
            next.add(Calendar.DAY_OF_MONTH, 1);
        }
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            long triggerAt = next.getTimeInMillis();
            // 从 19:30 起 30 分钟的窗口内触发，由系统决定具体时间。
            alarmManager.setWindow(AlarmManager.RTC_WAKEUP, triggerAt, 30L * 60L * 1000L,
                    createPendingIntent(appContext));
        }
    }

    public static void cancelReminders(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // The cancel matches by PendingIntent equality, which is why it rebuilds the intent
            // with the same request code and action.
            alarmManager.cancel(createPendingIntent(context));
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
    }

    /** 保存当前成长值，通知文案用它计算距离下一主题解锁的差距。 */
    /** 从提醒通知打开页面时记一次打开；不是从通知来的（kind 为空）不记。 */
    public static void onLaunched(Context context, String kind) {
        if (kind == null || kind.isEmpty()) return;
        // This logs under the "STUDY" category. trackReminderClick logs the same event name under
        // "CLICK".
        BehaviorLogDatabase.getInstance(context).insertLogWithDetails(
                SessionManager.getUserId(), "STUDY", "retention_reminder_open", kind, SessionManager.getBabyId());
    }

    public static void saveGrowth(Context context, long growth) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Negative growth is stored as 0. The key is scoped by userKey, so each user and baby pair
        // keeps its own value.
        prefs.edit().putLong(userKey() + ":growth", Math.max(0L, growth)).apply();
    }

    public static PendingIntent createPendingIntent(Context context) {
        Intent intent = new Intent(context, ZzRetentionReminder.class)
                .setAction(ACTION_RETENTION_REMINDER);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The intent names this receiver class explicitly, so the alarm is delivered only here.
        return PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, intent, flags);
    }

    public static boolean isAppInForeground(Context context) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        // This fills in the importance of this app's own process. Both foreground and visible
        // count as in use, so no reminder is posted then.
        ActivityManager.getMyMemoryState(info);
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    public static boolean canPostNotifications(Context context) {
        // Before Android 13 there is no runtime notification permission, so this is always true
        // there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    public static void createChannel(Context context) {
        // Notification channels exist only from Android O. Callers invoke this before every post,
        // and re-creating a channel with the same id is allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "赞赞成长提醒", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("今日学习、连续学习和每周成长报告");
        channel.setShowBadge(false);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    public static void sendDailyReminder(Context context) {
        // VIP 到期提醒优先于日常学习提醒。
        if (sendVipExpiringReminder(context)) {
            return;
        }
        DailySummary.Summary summary = DailySummary.buildSummary(context);
        // If the summary is not ready, nothing is sent and no dedup key is recorded, so a later
        // run can still send.
        if (!summary.ready) {
            return;
        }
        Calendar now = Calendar.getInstance();
        // On Sunday the weekly report wins whenever summary.reminder is above zero, even if
        // everything is done. Any other day, a fully active summary sends nothing.
        boolean weekly = now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY && summary.reminder > 0;
        if (!weekly && summary.allActive) {
            return;
        }
        String kind = weekly ? "weekly_report" : pickReminderKind(summary);
        // The key has the form userId:babyId:yyyyMMdd:kind. Only the latest key is kept, so this
        // blocks a repeat of the same kind on the same day.
        String dedupKey = userKey() + ":" + formatDate(now) + ":" + kind;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (dedupKey.equals(prefs.getString("last_sent", ""))) {
            return;
        }
        String baby = SessionManager.getBabyName();
        if (baby == null) baby = "";
        baby = baby.trim();
        // A null, blank or whitespace-only baby name falls back to the default name resource.
        if (baby.isEmpty()) baby = context.getString(R.string.zz_home_baby_default);
        String title;
        String text;
        if (weekly) {
            title = baby + "本周的成长足迹来了";
            text = "本周坚持学习 " + summary.reminder + " 天，看看进步和下周建议";
        } else if (summary.streak >= 2) {
            title = "连续 " + summary.streak + " 天，别让星火熄灭";
            text = buildBodyText(summary);
        } else {
            title = baby + "的今日旅程还差一步";
            text = buildBodyText(summary);
        }
        String growthHint = buildGrowthHint(context);
        if (!growthHint.isEmpty()) {
            text = text + " · " + growthHint;
        }
        createChannel(context);
        // Weekly reminders open the report screen, and daily ones open the "daily" world route.
        // Both carry the kind in EXTRA_KIND.
        Intent open = (weekly
                ? new Intent(context, ZzReportActivity.class)
                : ZzWorldActivity.routeIntent(context, "daily"))
                .putExtra(EXTRA_KIND, kind)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // With FLAG_UPDATE_CURRENT, each new daily reminder overwrites the extras of the previous
        // pending activity intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, ALARM_REQUEST_CODE, open, flags);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID)
                : new Notification.Builder(context);
        builder.setSmallIcon(android.R.drawable.ic_menu_my_calendar)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setOnlyAlertOnce(true)
                .setShowWhen(true);
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, builder.build());
        }
        // The key is saved only after the post attempt, so an earlier return leaves the previous
        // key in place.
        prefs.edit().putString("last_sent", dedupKey).apply();
        BehaviorLogDatabase.getInstance(context).insertLogWithDetails(
                SessionManager.getUserId(), "STUDY", "retention_reminder_sent", kind, SessionManager.getBabyId());
    }

    /** 若 VIP 即将到期，每天发一条续费提醒。返回是否已处理（发送或当天已发过）。 */
    public static boolean sendVipExpiringReminder(Context context) {
        // The array is used as msg[0] for the title and msg[1] for the body.
        String[] msg = VipExpiryHelper.getExpiryMessages();
        if (msg == null) {
            return false; // 非临期，走正常日常提醒
        }
        String dedupKey = userKey() + ":" + formatDate(Calendar.getInstance()) + ":vip_expiring";
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (dedupKey.equals(prefs.getString("last_sent", ""))) {
            return true; // 今天已处理过，静默等待，不要退化到日常提醒
        }
        createChannel(context);
        Intent open = new Intent(context, ZzBuyMemberActivity.class)
                .putExtra(EXTRA_KIND, "vip_expiring")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // NOTIFICATION_ID is the request code here, keeping this content intent apart from the
        // daily one built with ALARM_REQUEST_CODE.
        PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, open, flags);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID)
                : new Notification.Builder(context);
        builder.setSmallIcon(android.R.drawable.ic_menu_my_calendar)
                .setContentTitle(msg[0])
                .setContentText(msg[1])
                .setStyle(new Notification.BigTextStyle().bigText(msg[1]))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setOnlyAlertOnce(true)
                .setShowWhen(true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, builder.build());
        }
        prefs.edit().putString("last_sent", dedupKey).apply();
        BehaviorLogDatabase.getInstance(context).insertLogWithDetails(
                SessionManager.getUserId(), "STUDY", "retention_reminder_sent", "vip_expiring", SessionManager.getBabyId());
        return true;
    }

    public static String buildGrowthHint(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // -1 marks "never saved for this user and baby" and suppresses the hint.
        long growth = prefs.getLong(userKey() + ":growth", -1L);
        if (growth < 0) return "";
        int themeIndex = WorldThemes.findThemeIndex(growth);
        if (themeIndex < 0) return "";
        // The threshold at the returned index is the target. The previous index's threshold, or
        // index 0's for the first theme, is the span's lower end.
        long next = WorldThemes.getThemeThreshold(themeIndex);
        long distance = next - growth;
        long themeSpan = next - WorldThemes.getThemeThreshold(Math.max(0, themeIndex - 1));
        // 距离大于主题跨度的四分之一（至少 10）时不提示。
        if (distance > Math.max(10L, themeSpan / 4L)) return "";
        return "再得 " + distance + " 成长值解锁「" + WorldThemes.getThemeName(context, themeIndex) + "」";
    }

    public static String pickReminderKind(DailySummary.Summary summary) {
        // The checks run in order: story feedback first, then the practice challenge, then
        // reflection. buildBodyText follows the same order, so title kind and body always agree.
        if (!summary.hasFeedback) {
            return "daily_story";
        }
        if (!summary.hasCompleted) {
            return "daily_practice";
        }
        return "daily_reflection";
    }

    public static String buildBodyText(DailySummary.Summary summary) {
        if (!summary.hasFeedback) {
            return "听一个好故事，约 " + summary.minutes + " 分钟";
        } else if (!summary.hasCompleted) {
            return "故事听完啦，再完成一关小挑战";
        } else {
            return "最后和宝贝聊一句，今天的成长就完成啦";
        }
    }

    public static void trackReminderClick(Context context, String kind) {
        if (kind == null || kind.isEmpty()) {
            return;
        }
        BehaviorLogDatabase.getInstance(context).insertLogWithDetails(
                SessionManager.getUserId(), "CLICK", "retention_reminder_open", kind, SessionManager.getBabyId());
    }

    public static String userKey() {
        // Growth and dedup preferences are both built on this key, so switching user or baby
        // starts fresh values.
        return SessionManager.getUserId() + ":" + SessionManager.getBabyId();
    }

    public static String formatDate(Calendar date) {
        // The date comes from the Calendar's time in the default time zone, so "same day" follows
        // the device clock.
        return new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(date.getTime());
    }
}
