package com.tormevex.stat.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class Utils {
    private Utils() {
    }

    /** SHA-1 of the UTF-8 bytes as 40 lower-case hex digits; "" if the digest is unavailable. */
    public static String sha1(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
