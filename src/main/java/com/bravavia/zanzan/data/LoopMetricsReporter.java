/*
 * Records a one-time CLICK behavior log per user, baby and target, using a private
 * SharedPreferences flag to suppress repeats.
 */
package com.bravavia.zanzan.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public final class LoopMetricsReporter {
    public static final String LOOP_METRICS_PREFS = "zz_product_loop_metrics";

    /** Logs a CLICK for the target at most once per user and baby. */
    public static void reportClickOnce(Context context, String target) {
        if (context == null || TextUtils.isEmpty(target) || TextUtils.isEmpty(SessionManager.getUserId())) {
            return;
        }

        // The key joins user id, baby id and target with colons, so switching user or baby logs
        // the same target again.
        String key = SessionManager.getUserId() + ":" + SessionManager.getBabyId() + ":" + target;
        SharedPreferences preferences = context.getSharedPreferences(LOOP_METRICS_PREFS, Context.MODE_PRIVATE);
        if (preferences.getBoolean(key, false)) {
            return;
        }

        long logId = BehaviorLogDatabase.getInstance(context).insertLogWithDetails(
                SessionManager.getUserId(),
                "CLICK",
                target,
                SessionManager.getBabyId(),
                null
        );
        // The flag is set only when the insert returns a positive id, so a failed insert leaves
        // the click eligible for a later call.
        if (logId > 0) {
            preferences.edit().putBoolean(key, true).apply();
        }
    }
}
