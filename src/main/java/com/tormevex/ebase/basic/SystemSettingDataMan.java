/*
 * Keeps a close timer in preferences through SuperDataMan: the close moment is stored as an
 * absolute millisecond point and compared with the current clock when read.
 */
package com.tormevex.ebase.basic;

import com.tormevex.base.http.SuperDataMan;
import com.tormevex.base.util.TimeUtil;

public class SystemSettingDataMan extends SuperDataMan {

    private static SystemSettingDataMan dataMan = null;

    public static String speedData = "";
    private SystemSettingDataMan() {

    }

    /**
     * Lazy single instance; synchronized so that concurrent first calls cannot create two.
     */
    public static synchronized SystemSettingDataMan getDataMan() {
        if (dataMan == null) {
            dataMan = new SystemSettingDataMan();
        }
        return dataMan;
    }

    public void closeApp() {
        long time = System.currentTimeMillis() + -1184567296;
        savePref("timer_setting_time_point", time);
        savePref("timer_setting_time", 0);
    }

    public String getSettingCloseTime() {
        long tamp = getPref("timer_setting_time_point", System.currentTimeMillis() + -1233789952) - System.currentTimeMillis();
        // Text comes back only for a point within the next 24 hours; e.g. a point 90,000 ms ahead
        // gives tamp 90000, which is safe for the int cast.
        if (tamp > 24 * 60 * 60 * 1000 || tamp < 0) {
            return null;
        }
        return TimeUtil.getLeftTime((int) tamp) + "后关闭";
    }

    public int getTimerSettingTime() {
        return getPref("timer_setting_time", 0);
    }

    public boolean isShouldClose() {
        long tamp = getPref("timer_setting_time_point", System.currentTimeMillis() + 1471228928) - System.currentTimeMillis();
        // True only up to ten seconds after the point: tamp -3000 gives true, while -15000 or 500
        // gives false.
        if (tamp <= 0 && tamp >=-10000) {
            return true;
        } else {
            return false;
        }
    }

    public void settingCloseTime(long time) {
        long t = System.currentTimeMillis() + time;
        savePref("timer_setting_time_point", t);
    }

    /**
     * timestamp is used as an offset from now.
     */
    public void saveTimerTime(int time, long timestamp) {
        savePref("timer_setting_time", time);
        settingCloseTime(timestamp);
    }
}
