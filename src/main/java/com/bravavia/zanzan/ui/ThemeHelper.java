/*
 * Stores an appearance choice in shared preferences and turns it into a night-mode decision. Mode
 * 0 follows the clock, dark before 07:00 or from 19:00. A non-zero choice lasts only until the
 * next 07:00 or 19:00 boundary, after which getSavedMode resets it to 0.
 */
package com.bravavia.zanzan.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.bravavia.zanzan.R;

import java.util.Calendar;

/** 外观模式的保存与切换；选择即时生效，到下一个早7/晚7边界恢复昼夜默认。 */
public final class ThemeHelper {

    public static void refreshModeSummary(Activity activity) {
        View row = activity.findViewById(R.id.zz_appearance);
        if (!(row instanceof TextView)) return;
        String[] modes = activity.getResources().getStringArray(R.array.zz_appearance_modes);
        ((TextView)row).setText(
                activity.getString(R.string.zz_appearance_summary, modes[getSavedMode(activity)]));
    }

    /**
     * The tapped item's index becomes the saved mode and is applied at once as a local night-mode
     * override.
     */
    public static void showModeDialog(AppCompatActivity activity) {
        CharSequence[] modes = activity.getResources().getStringArray(R.array.zz_appearance_modes);
        new CustomDialog.Builder(activity).setTitle(R.string.zz_appearance)
                .setItems(modes, (dialog, which) -> {
            saveModeOverride(activity, which);
            refreshModeSummary(activity);
            activity.getDelegate().setLocalNightMode(isDarkNow(activity)
                    ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        }).show();
    }

    public static int getSavedMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("zz_home_scene", Context.MODE_PRIVATE);
        int mode = prefs.getInt("mode", 0);
        // Expired overrides are written back as 0, so later reads skip the time check.
        if (mode != 0 && System.currentTimeMillis() >= prefs.getLong("overrideUntil", 0)) {
            prefs.edit().putInt("mode", 0).apply();
            return 0;
        }
        return mode;
    }

    public static boolean isDarkNow(Context context) {
        int mode = getSavedMode(context);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Mode 2 is always dark, mode 0 follows the clock, and any other mode is light.
        return mode == 2 || (mode == 0 && (hour < 7 || hour >= 19));
    }

    public static void saveModeOverride(Context context, int mode) {
        // 手动缓存只服务当前学习窗口；到下一次早7/晚7边界立即回到昼夜默认。
        Calendar boundary = Calendar.getInstance();
        int hour = boundary.get(Calendar.HOUR_OF_DAY);
        boundary.set(Calendar.MINUTE, 0); boundary.set(Calendar.SECOND, 0);
        boundary.set(Calendar.MILLISECOND, 0);
        // For example, at 14:30 the override lasts until 19:00 today, at 21:00 until 07:00
        // tomorrow, and at 03:00 until 07:00 today.
        if (hour >= 7 && hour < 19) {
            boundary.set(Calendar.HOUR_OF_DAY, 19);
        } else {
            if (hour >= 19) boundary.add(Calendar.DATE, 1);
            boundary.set(Calendar.HOUR_OF_DAY, 7);
        }
        context.getSharedPreferences("zz_home_scene", Context.MODE_PRIVATE).edit()
                .putInt("mode", mode)
                .putLong("overrideUntil", mode == 0 ? 0 : boundary.getTimeInMillis())
                .apply();
    }
}
