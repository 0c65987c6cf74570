/*
 * Accepts a nickname of 1 to 12 code points after trimming, with no line break anywhere in it.
 */
package com.bravavia.zanzan.data;

/**
 * 宝宝昵称校验：1–12 个字，且不能换行.
 */
public final class NicknameValidator {
    public static boolean isValid(String name) {
        if (name == null || name.indexOf('\n') >= 0 || name.indexOf('\r') >= 0) return false;
        String text = name.trim();
        // Counts code points rather than chars, so a surrogate-pair emoji counts once; a name of
        // only spaces trims to 0 and fails.
        int count = text.codePointCount(0, text.length());
        return count >= 1 && count <= 12;
    }
}
