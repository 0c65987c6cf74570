/*
 * Encrypts UTF-8 text to raw DES ciphertext bytes.
 */
package com.tormevex.stat.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/** DES/CBC/PKCS5Padding with the key bytes as IV, the form the iOS client decodes as well. */
public final class EncrytCompatibleWithiOSUtil {
    private EncrytCompatibleWithiOSUtil() {
    }

    public static byte[] encode(String key, String data) throws Exception {
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        // Key and IV both take the first 8 UTF-8 key bytes, so a shorter key throws and later
        // bytes are ignored; output pads to a multiple of 8, e.g. 5 bytes give 8.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyBytes)),
                new IvParameterSpec(keyBytes, 0, 8));
        return cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }
}
