package com.tormevex.base.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class Md5Util {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** MD5 of the UTF-8 bytes, as 32 upper-case hex digits; null if the digest is unavailable. */
    public static String MD5(String s) {
        try {
            byte[] md = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            char[] out = new char[md.length * 2];
            for (int i = 0; i < md.length; i++) {
                out[2 * i] = HEX[(md[i] >> 4) & 0xf];
                out[2 * i + 1] = HEX[md[i] & 0xf];
            }
            return new String(out);
        } catch (Exception e) {
            return null;
        }
    }
}
