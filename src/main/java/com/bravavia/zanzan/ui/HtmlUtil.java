/*
 * Pulls a leading episode code out of a title, strips that code, a fixed series prefix and a fixed
 * suffix from titles, and picks a grid column count from screen width.
 */
package com.bravavia.zanzan.ui;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HtmlUtil {
    /**
     * Matches a leading code such as S1E2 or C3, case-insensitively, plus an optional separator
     * and spaces; group 1 is the code alone.
     */
    public static final Pattern EPISODE_PATTERN = Pattern.compile(
            "^((?:S[0-9]+E[0-9]+|C[0-9]+))\\s*[·.：:—-]?\\s*", Pattern.CASE_INSENSITIVE);

    public static String extractEpisodeCode(String value) {
        Matcher matcher = EPISODE_PATTERN.matcher(value == null ? "" : value.trim());
        return matcher.find() ? matcher.group(1) : "";
    }

    public static int columnCount(int screenWidth, float density) {
        int margin = screenWidth >= 600 ? 24 : 16;
        int max = screenWidth >= 1000 ? 6 : screenWidth >= 600 ? 4 : 2;
        int gap = 12;
        float minCard = 144 * Math.max(1f, density);
        // Fits cards at least 144×density wide with 12 gaps between the margins: width 720 at
        // density 2 gives (720-48+12)/(288+12) = 2, capped at 4 and never below 1.
        return Math.max(1, Math.min(max, (int) ((screenWidth - margin * 2 + gap) / (minCard + gap))));
    }

    public static String cleanTitle(String value) {
        String title = value == null ? "" : value.trim();
        title = EPISODE_PATTERN.matcher(title).replaceFirst("");
        title = title.replaceFirst("^小猪赞赞英语[树书]屋\\s*[·•：:—-]?\\s*", "");
        title = title.replaceFirst("\\s*[·—-]\\s*复习动画$", "").trim();
        // Falls back to the untrimmed input when stripping leaves nothing.
        return title.isEmpty() ? value == null ? "" : value : title;
    }
}
