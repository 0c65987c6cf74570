/*
 * Resolves colour resources against the application context, either as an int or as an #RRGGBB
 * string.
 */
package com.tormevex.base.util;

import androidx.core.content.ContextCompat;

import com.tormevex.base.ApplicationKt;

import kotlin.jvm.JvmStatic;

import org.jetbrains.annotations.NotNull;

public final class ColorUtil
{
    private ColorUtil()
    {
    }
    
    public static final ColorUtil INSTANCE = new ColorUtil();
    
    @JvmStatic public static int getColor(int colorResId)
    {
        return ContextCompat.getColor(ApplicationKt.getApplication(), colorResId);
    }
    
    @JvmStatic @NotNull public static String getColorResStringValue(int colorResId)
    {
        int colorIntRepresentation = ContextCompat.getColor(ApplicationKt.getApplication(), colorResId);
        // Shifts of 16, 8 and 0 pick the red, green and blue bytes and drop alpha, so 0x80336699
        // gives "#336699".
        int a = (colorIntRepresentation >> 16) & 0xff;
        int b = (colorIntRepresentation >> 8) & 0xff;
        int c= colorIntRepresentation & 0xff;
        return String.format("#%02X%02X%02X", a, b, c);
    }
}
