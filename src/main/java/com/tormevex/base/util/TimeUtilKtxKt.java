/*
 * Converts millisecond epoch timestamps into Date objects and into formatted strings.
 * formatTimeStr builds a new SimpleDateFormat in the default locale on every call and formats the
 * Date that toDate returns.
 */
package com.tormevex.base.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public final class TimeUtilKtxKt {

    /**
     * 时间戳（13位毫秒）转换为 日期时间 字符串格式
     *
     * @param pattern 时间格式，如
     *                        yyyy-MM-dd HH:mm:ss
     *                        yyyy-MM-dd HH:mm:ss.SSS
     *                        yyyy-MM-dd
     *                        HH:mm:ss
     *                        更多请参考jdk的SimpleDateFormat
     */
    @NotNull
    public static final String formatTimeStr(long timeMillis, @NotNull String pattern) {
        // An invalid pattern makes the SimpleDateFormat constructor throw
        // IllegalArgumentException.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(toDate(timeMillis));
    }

    /**
     * 将13位毫秒时间戳转换为Date对象（java.util.Date）
     */
    @NotNull
    public static final Date toDate(long timeMillis) {
        return new Date(timeMillis);
    }
}
