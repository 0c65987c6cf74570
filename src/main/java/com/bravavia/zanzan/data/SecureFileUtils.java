/*
 * Encrypts cache payloads and reads them back decrypted through SecureStorage file storage. Read
 * errors become null, so callers can fall back to the original path or URL.
 */
package com.bravavia.zanzan.data;

import android.content.Context;

import com.tormevex.base.storage.SecureStorage;

import java.io.File;

/**
 * 安全文件读写 — 缓存文件加密存储
 * 委托 SecureStorage 处理加解密
 */
public final class SecureFileUtils {

    /**
     * 读取加密的缓存文件，返回解密后的内容
     * @return byte[] 数据；不是本地路径或读取失败时返回原字符串
     */
    public static Object readFileOrPath(Context ctx, String pathOrUrl) {
        // A string starting with "/" is read as an encrypted local file. If that read fails, the
        // same string is returned, so callers receive either byte[] or String and must check the
        // type.
        if (pathOrUrl == null) return null;
        if (pathOrUrl.startsWith("/")) {
            byte[] data = readFileBytes(ctx, pathOrUrl);
            if (data != null) return data;
        }
        return pathOrUrl;
    }

    /**
     * 读取加密的文件并解密
     */
    public static byte[] readFileBytes(Context ctx, String filePath) {
        // Any Throwable from opening or decrypting the file yields null instead of propagating.
        try {
            File file = filePath != null ? new File(filePath) : null;
            return SecureStorage.files(ctx).read(file);
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * 读取加密文件并解密为字符串
     */
    public static String readFileText(Context ctx, String filePath) {
        byte[] data = readFileBytes(ctx, filePath);
        if (data == null) return null;
        try { return new String(data, "UTF-8"); } catch (Exception e) { return null; }
    }

    /**
     * 加密数据字节
     */
    public static byte[] encryptData(Context ctx, byte[] data) {
        // Null input returns null without touching SecureStorage.
        if (data == null) return null;
        return SecureStorage.files(ctx).encryptBytes(data);
    }
}
