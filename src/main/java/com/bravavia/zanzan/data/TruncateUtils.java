package com.bravavia.zanzan.data;

/**
 * 标题截断
 *
 * 规则：
 *   - 标题 ≤ MAX_TITLE_LENGTH → 直接使用（不截断）
 *   - 标题 > MAX_TITLE_LENGTH → 截断到 MAX_TITLE_LENGTH 字 + "…"
 */
public final class TruncateUtils {

    /** 最大显示长度 */
    public static final int MAX_TITLE_LENGTH = 12;

    /**
     * 截断策略：
     * - 标题 ≤ MAX_TITLE_LENGTH 字 → 直接使用
     * - 标题 > MAX_TITLE_LENGTH 字 → 截断到 MAX_TITLE_LENGTH 字 + "…"
     *
     * @param title 原始标题，可为 null
     * @return 截断后的显示标题，不会为 null，空输入返回 "宝贝"
     */
    public static String truncate(String title) {
        // Null, empty or whitespace-only input gives the fallback "宝贝".
        if (title == null || title.trim().isEmpty()) {
            return "宝贝";
        }
        String clean = title.replace('\n', ' ').replace('\r', ' ').trim();
        if (clean.length() <= MAX_TITLE_LENGTH) {
            return clean;
        }
        // 截断到 MAX_TITLE_LENGTH 字，加省略号；不拆开代理对
        int end = MAX_TITLE_LENGTH;
        // Length counts UTF-16 units. If unit 12 starts a surrogate pair, 11 are kept plus "…".
        if (Character.isHighSurrogate(clean.charAt(MAX_TITLE_LENGTH - 1))) {
            end = MAX_TITLE_LENGTH - 1;
        }
        return clean.substring(0, end) + "\u2026";
    }

    /**
     * 校验标题是否合理
     *
     * @param title 待校验的标题
     * @return true = 合法标题
     */
    public static boolean isShortEnough(String title) {
        // Checks the raw title, untrimmed and in UTF-16 units. A title with leading spaces can
        // fail here yet pass truncate unchanged.
        return title != null
                && !title.trim().isEmpty()
                && title.length() <= MAX_TITLE_LENGTH
                && title.indexOf('\n') < 0
                && title.indexOf('\r') < 0;
    }
}
