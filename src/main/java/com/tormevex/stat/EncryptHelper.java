/*
 * Encodes a string with the iOS-compatible encoder and the key from getKey, then returns it as
 * Base64 text. If encoding throws, it falls back to Base64 of the raw bytes. The second array
 * element tells the receiver which path ran.
 */
package com.tormevex.stat;

import android.util.Base64;

import com.tormevex.stat.util.EncrytCompatibleWithiOSUtil;

public class EncryptHelper {
    public static String[] generateEncryptV1(String str) {
        try {
            byte[] encode = EncrytCompatibleWithiOSUtil.encode(getKey(), str);
            return new String[]{getBase64(encode), "0"};
        } catch (Exception e) {
            // getBytes uses the platform default charset here, and the "1" flag marks this payload
            // as unencoded text.
            byte[] bytes = str.getBytes();
            return new String[]{getBase64(bytes), "1"};
        }

    }

    public static String getReverseBase64(byte[] bArr) {
        // NO_WRAP leaves the text without line breaks before reversal.
        String encodeToString = Base64.encodeToString(bArr, Base64.NO_WRAP);
        return new StringBuffer(encodeToString).reverse().toString();
    }

    public static String getBase64(byte[] bArr) {
        String encodeToString = Base64.encodeToString(bArr, Base64.NO_WRAP);
        return new StringBuffer(encodeToString).toString();
    }

    public static String getKey() {
        return "CHANGEME";
    }

}
