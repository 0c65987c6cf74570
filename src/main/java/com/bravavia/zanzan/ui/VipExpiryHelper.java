/*
 * Works out the VIP days remaining, either from a mock switch or from UserConfig, with −1 meaning
 * not VIP. Within three days of expiry, it shows a renewal dialog once per user and expiry date,
 * keyed in SuperDataMan prefs, and logs what is shown and chosen. It also gives the same reminder
 * as plain strings for other screens.
 */
package com.bravavia.zanzan.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tormevex.base.UserConfig;
import com.tormevex.base.http.SuperDataMan;
import com.bravavia.zanzan.data.BehaviorLogDatabase;
import com.bravavia.zanzan.data.MockVipManager;
import com.bravavia.zanzan.data.SessionManager;

/**
 * VIP expiry reminders based on the locally known VIP state.
 */
public final class VipExpiryHelper {
    public static final int EXPIRY_WARNING_DAYS = 3;
    public static final long MILLIS_PER_DAY = 24L * 60L * 60L * 1000L;

    /**
     * When the mock switch is on, the mock state is used instead of UserConfig. The result is −1
     * when the user is not VIP, and 0 or more otherwise.
     */
    public static int getRemainingDays() {
        int overrideDays = getOverrideDays();
        if (overrideDays >= 0) {
            return overrideDays;
        }
        if (MockVipManager.isMockToggleOn()) {
            if (!MockVipManager.isActive()) {
                return -1;
            }
            long remainingMs = MockVipManager.getExpires() - System.currentTimeMillis();
            // Ceiling division, so any part of a day counts as a full day. Example: 1.5 days left
            // gives 2, and a time already past gives 0.
            return (int) Math.max(0L, (remainingMs + MILLIS_PER_DAY - 1L) / MILLIS_PER_DAY);
        }
        if (!UserConfig.VIP_FLAG) {
            return -1;
        }
        return Math.max(0, UserConfig.VIP_EXPIRE_DAY);
    }

    public static int getOverrideDays() {
        return -1;
    }

    /**
     * True for 0 to 3 remaining days inclusive. Non-VIP (−1) is never expiring.
     */
    public static boolean isExpiringSoon() {
        int remainingDays = getRemainingDays();
        return remainingDays >= 0 && remainingDays <= EXPIRY_WARNING_DAYS;
    }

    /**
     * The key holds the epoch day of the expiry date, not today's date, so it stays the same as
     * the days count down. Example: on day 20000 with 3 left, the key is 20003, and on day 20001
     * with 2 left it is still 20003, so the prompt shows once per expiry date.
     */
    public static String getExpiryPrefKey() {
        int remainingDays = Math.max(0, getRemainingDays());
        long expiryDay = (System.currentTimeMillis()
                + remainingDays * MILLIS_PER_DAY)
                / MILLIS_PER_DAY;
        return "zz_vip_expiry_shown_"
                + SessionManager.getUserId()
                + "_"
                + expiryDay;
    }

    /**
     * Logging failures are swallowed, so a database error never blocks the prompt or a button
     * action.
     */
    public static void logEvent(Context context, String actionType, String remark) {
        try {
            BehaviorLogDatabase.getInstance(context).insertLogWithDetails(
                    SessionManager.getUserId(),
                    "CLICK",
                    actionType,
                    remark,
                    SessionManager.getBabyId());
        } catch (Exception ignored) {
        }
    }

    public static boolean showExpiryPromptIfNeeded(Activity activity) {
        if (activity == null || activity.isFinishing() || !isExpiringSoon()) {
            return false;
        }
        String key = getExpiryPrefKey();
        if (SuperDataMan.getPref(key, false)) {
            return false;
        }
        // Marked as shown before the dialog opens, so it will not show again for this expiry date
        // even if it is dismissed without a choice.
        SuperDataMan.savePref(key, true);

        int remainingDays = getRemainingDays();
        String daysHint = remainingDays == 0 ? "今天到期"
                : ("还有 " + remainingDays + " 天到期");
        logEvent(activity,
                "vip_expiry_prompt_show",
                String.valueOf(remainingDays));

        new CustomDialog.Builder(activity)
                .setTitle("赞赞会员" + daysHint)
                .setMessage("续费后短剧、音频故事、成长森林和离线缓存都不会中断，宝贝的学习记录也会一直保留。")
                .setPositiveButton("立即续费", (dialog, which) -> {
                    logEvent(activity,
                            "vip_expiry_prompt_renew",
                            String.valueOf(remainingDays));
                    activity.startActivity(new Intent(
                            activity, ZzBuyMemberActivity.class));
                })
                .setNegativeButton("稍后再说", (dialog, which) -> logEvent(
                        activity,
                        "vip_expiry_prompt_skip",
                        String.valueOf(remainingDays)))
                .show();
        return true;
    }

    /**
     * Returns null unless expiry is near, so callers must check for null. Otherwise it returns the
     * title and the body text.
     */
    public static String[] getExpiryMessages() {
        if (!isExpiringSoon()) {
            return null;
        }
        int remainingDays = getRemainingDays();
        String title = remainingDays == 0 ? "赞赞会员今天到期"
                : ("赞赞会员还有 " + remainingDays + " 天到期");
        return new String[] { title, "续费不断档，宝贝的故事和成长森林都能接着用" };
    }
}
