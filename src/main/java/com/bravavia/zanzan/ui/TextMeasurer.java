/*
 * Builds a StaticLayout that wraps text at the given width, using the view's paint, padding, line
 * spacing, break strategy and hyphenation.
 */
package com.bravavia.zanzan.ui;

import android.os.Build;
import android.text.StaticLayout;
import android.widget.TextView;

/**
 * 按 TextView 的画笔与排版设置，为给定宽度构建自然折行的 StaticLayout。
 */
public final class TextMeasurer {
    public static StaticLayout buildLayout(TextView view, CharSequence text, int wrapWidth) {
        // A zero or negative width is raised to 1 pixel, because the builder needs a positive
        // width.
        StaticLayout.Builder builder = StaticLayout
                .Builder.obtain(text, 0, text.length(), view.getPaint(), Math.max(1, wrapWidth))
                .setIncludePad(view.getIncludeFontPadding())
                .setLineSpacing(view.getLineSpacingExtra(), view.getLineSpacingMultiplier())
                .setBreakStrategy(view.getBreakStrategy())
                .setHyphenationFrequency(view.getHyphenationFrequency());
        // Fallback line spacing can only be set from API 28 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.setUseLineSpacingFromFallbacks(view.isFallbackLineSpacing());
        }
        return builder.build();
    }
}
