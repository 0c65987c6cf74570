/*
 * Classifies catalogue entries into six keyword categories and keeps running per-category tallies.
 * addEntry lowercases the title, subtitle and category text and matches it against each keyword
 * row, and the language tag can also mark the English row. One unit of weight is then split evenly
 * across the matched categories, and percent and normalizedWeights read those tallies back. All
 * state lives in public mutable fields, so one instance covers one counting pass, with repeated
 * ids dropped.
 */
package com.bravavia.zanzan.data;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class CategoryStats {

    /**
     * Row order fixes the category index used by the six-slot arrays below; the English keywords
     * are lowercase because the searched text is lowercased.
     */
    public static final String[][] CATEGORY_KEYWORDS = new String[][]{
            {"语言", "阅读", "绘本", "童话", "寓言", "诗词", "成语", "识字", "文学", "表达", "国学"},
            {"数学", "数感", "计数", "几何", "算术", "加法", "减法", "数量", "测量"},
            {"英语", "英文", "双语", "english", "phonics", "bilingual"},
            {"科学", "科普", "百科", "自然", "物理", "化学", "生物", "植物", "动物", "天文", "宇宙", "重力", "天气", "地理", "恐龙", "实验"},
            {"逻辑", "推理", "思维", "创造", "创意", "解谜", "迷宫", "编程", "搭建"},
            {"生活", "安全", "习惯", "健康", "情绪", "情商", "社交", "礼仪", "友谊", "合作", "传统文化", "历史", "劳动"}
    };

    /**
     * Ids already counted; addEntry returns early when add reports a duplicate, so an entry is
     * never tallied twice.
     */
    public final Set<String> seenIds = new HashSet<>();
    public final int[] categoryCounts = new int[6];
    /**
     * Fractional shares per category; their sum always equals matchedCount.
     */
    public final float[] categoryWeights = new float[6];
    public int matchedCount;
    public int skippedCount;

    public void addEntry(String id, String title, String subtitle, String category, String language) {
        if (!seenIds.add(id)) {
            return;
        }
        String text = (orEmpty(title) + " " + orEmpty(subtitle) + " " + orEmpty(category)).toLowerCase(Locale.ROOT);
        boolean[] matchedCategories = new boolean[CATEGORY_KEYWORDS.length];
        for (int i = 0; i < CATEGORY_KEYWORDS.length; i++) {
            for (String keyword : CATEGORY_KEYWORDS[i]) {
                if (text.contains(keyword)) {
                    matchedCategories[i] = true;
                    // One keyword is enough, so a category counts at most once per entry.
                    break;
                }
            }
        }
        // English or bilingual language tags count toward the English category (index 2)
        String normalizedLanguage = orEmpty(language).trim().toLowerCase(Locale.ROOT);
        if (normalizedLanguage.equals("en")
                || normalizedLanguage.startsWith("en-")
                || normalizedLanguage.equals("bi")
                || normalizedLanguage.equals("bilingual")
                || normalizedLanguage.equals("english")
                || normalizedLanguage.contains("英文")
                || normalizedLanguage.contains("英语")
                || normalizedLanguage.contains("双语")) {
            matchedCategories[2] = true;
        }
        int count = 0;
        for (boolean matched : matchedCategories) {
            if (matched) {
                count++;
            }
        }
        // Entries with no category only raise skippedCount and stay out of the percent
        // denominator.
        if (count == 0) {
            skippedCount++;
            return;
        }
        matchedCount++;
        for (int i = 0; i < matchedCategories.length; i++) {
            if (matchedCategories[i]) {
                categoryCounts[i]++;
                // An entry matching two categories, for example math and science, adds 0.5 to
                // each.
                categoryWeights[i] += 1f / count;
            }
        }
    }

    public int percent(int index) {
        if (matchedCount == 0) {
            return 0;
        }
        // Share of matched entries, rounded: a weight of 1.5 over 3 matched entries gives 50, so
        // rounded shares may not total 100.
        return Math.round(categoryWeights[index] * 100f / matchedCount);
    }

    public float[] normalizedWeights() {
        float max = 0f;
        for (float weight : categoryWeights) {
            max = Math.max(max, weight);
        }
        float[] normalized = new float[6];
        // When every weight is zero, including before any match, all zeros come back instead of a
        // division by zero.
        if (max <= 0f) {
            return normalized;
        }
        for (int i = 0; i < normalized.length; i++) {
            // The largest category becomes 1.0, so weights 2 and 1 give 1.0 and 0.5.
            normalized[i] = categoryWeights[i] / max;
        }
        return normalized;
    }

    public static boolean anyPositive(long libraryTotal, boolean remoteReady, long remoteTotal) {
        return libraryTotal > 0 || remoteReady || remoteTotal > 1;
    }

    public static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
