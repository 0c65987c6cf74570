/*
 * Static helpers for four jobs: reading a hard-coded package's version code, testing for CJK
 * characters, keeping a one-shot first-time flag in the default preferences, and extracting zips.
 * unzip walks entries in archive order, drops any whose resolved path leaves the target folder,
 * and streams each file entry through extractFile.
 */
package com.tormevex.stat.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tormevex.base.storage.SecureStorage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class StatUtils {

    private static final int BUFFER_SIZE = 4096;

    /**
     * 验证application的安装状态
     */
    public static int checkYoudaoDictInstalled(Context context) {
        // Returns the installed versionCode, or -1 when the package is not found.
        PackageManager pm = context.getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo("com.youdao.dict", 0);
            if (pi != null)
                return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
        return -1;
    }

    private static void extractFile(ZipInputStream in, String outdir) throws IOException {
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outdir));
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            // read returns -1 at the end of the current zip entry, not the whole archive, so only
            // this entry is copied.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    public static boolean hasChineseCharacter(String s) {
        // Matches any one character from U+4E00 to U+9FA5 anywhere in the string, so "abc中" gives
        // true and "abc" gives false.
        String regexStr = "[\\u4e00-\\u9fa5]";
        return Pattern.compile(regexStr).matcher(s).find();
    }

    public static boolean isFirstTime(String keyName, Context ctx) {
        // Defaults to true for an unknown key and then always stores false, so the first call for
        // a key returns true and every later call returns false.
        boolean result = SecureStorage.defaultPreferences(ctx).getBoolean(keyName, true);
        SecureStorage.defaultPreferences(ctx).edit().putBoolean(keyName, false).commit();
        return result;
    }

    public static void unzip(String zipFile, String location) throws IOException {
        File location_file = new File(location);
        if (!location_file.exists()) {
            if (!location_file.mkdir()) {
                throw new IOException("cannot make unzip folder!");
            }
        }
        // The trailing separator keeps a sibling folder such as out2 from passing a prefix check
        // meant for out.
        String locationPath = location_file.getCanonicalPath() + File.separator;

        ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
        try {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                String entryFilePath = location + (location.endsWith(File.separator) ? "" : File.separator)
                        + e.getName();
                // skip entries that would resolve outside the target folder
                if (!new File(entryFilePath).getCanonicalPath().startsWith(locationPath)) {
                    in.closeEntry();
                    continue;
                }
                if (!e.isDirectory()) {
                    // A file entry's parent folder must already exist, either as the location
                    // itself or from an earlier directory entry; otherwise FileOutputStream
                    // throws.
                    extractFile(in, entryFilePath);
                } else {
                    File directory_file = new File(entryFilePath);
                    // A directory entry whose parent is missing makes the whole unzip throw.
                    if (!directory_file.mkdir() && !directory_file.isDirectory()) {
                        throw new IOException("cannot make unzip folder!");
                    }
                }
                in.closeEntry();
            }
        } finally {
            in.close();
        }
    }
}
