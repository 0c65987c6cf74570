/*
 * Builds an episode label from a number and an optional title, keeping a title as it stands when
 * it already opens with its own episode marker.
 */
package com.bravavia.zanzan.ui;

import java.util.regex.Pattern;

/** Formats episode labels. */
public final class ChapterTitle {
    public static final Pattern chapterPattern = Pattern.compile("^第[\\s　]*[0-9０-９零〇一二三四五六七八九十百千万两]+[\\s　]*集");

    public static String formatTitle(int episode, String title) {
        String label = "第 " + episode + " 集";
        String clean = title == null ? "" : title.trim();
        if (clean.isEmpty()) return label;
        return chapterPattern.matcher(clean).find() ? clean : label + " · " + clean;
    }
}
