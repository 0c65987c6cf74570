/*
 * Maps loosely typed filter inputs for media type, age range, language and level onto fixed codes
 * or bounds. Unrecognised input falls back to a default, usually the empty string. Two methods
 * also apply age-group overrides.
 */
package com.bravavia.zanzan.ui;

import java.util.Arrays;
import java.util.Locale;

public final class MatchOptions {
    public static final String[] mediaTypes = {"all", "audio", "video"};
    public static final String[] ageRanges = {"", "2-3", "4-6", "7-9", "10-12"};
    public static final String[] languages = {"", "cn", "en", "bi"};
    public static final String[] matchKeys = {"match.all", "match_bedtime.all", "match_english.all", "match_nature.all"};

    /**
     * Age group 1 always gets audio, whatever the value. Otherwise unknown types become all.
     */
    public static String normalizeMediaType(int ageGroup,String value) { return ageGroup == 1 ? "audio" : Arrays.asList(mediaTypes).contains(value) ? value : "all"; }
    public static String normalizeAgeRange(String value) {
        // The age suffix, en dashes and spaces are removed before matching, so "4–6 岁" becomes
        // "4-6".
        String text = value == null ? "" : value.replace("岁", "").replace("–", "-").replace(" ", "");
        return Arrays.asList(ageRanges).contains(text) ? text : "";
    }
    public static int clampLevel(int value) { return Math.max(0, Math.min(3, value)); }
    public static String normalizeLanguageFor(int ageGroup, String value) {
        String language = normalizeLanguage(value);
        // Age group 2 never keeps cn. It falls back to the empty code.
        return ageGroup == 2 && "cn".equals(language) ? "" : language;
    }
    public static String normalizeLanguage(String value) {
        // Matching ignores case and surrounding whitespace, so " ZH-CN " maps to cn.
        String text = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (Arrays.asList("cn", "zh", "zh-cn", "中文").contains(text)) return "cn";
        if (Arrays.asList("en", "english", "英文", "英语").contains(text)) return "en";
        if (Arrays.asList("bi", "bilingual", "双语").contains(text)) return "bi";
        return "";
    }
    public static boolean isStepAllowed(int minimum,int value,boolean enforce) {
        // With enforce on, the value must be strictly above the minimum. Equal values fail.
        return !enforce || value > minimum;
    }
    public static int nextIndex(int currentIndex,int count) {
        // Returns -1 past the last index. Example: index 2 of count 3 gives -1.
        return currentIndex + 1 < count ? currentIndex + 1 : -1;
    }
}
