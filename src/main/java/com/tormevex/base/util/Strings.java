/*
 * Small text helpers that read a whole stream into a string, treat null or zero length as empty,
 * and format a byte count as KB or M.
 */
package com.tormevex.base.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

public class Strings {
    public static String fromStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // Copies in 4096-byte chunks until read returns -1, then closes the stream; toString
        // decodes with the platform default charset.
        for (int n; (n = in.read(b)) != -1; ) {
            out.write(b, 0, n);
        }

        in.close();

        return out.toString();
    }

    public static boolean isEmpty(String obj) {
        if (obj == null) {
            return true;
        }
        return obj.length() == 0;
    }

    /***
     * 显示文件大小，小于1M时以KB为单位，否则以M为单位
     */
    public static String setFileSize(long filesize) {
        DecimalFormat df = new DecimalFormat("###.##");
        String fileSize;
        // Dividing by 1048576 gives M; 512000 gives about 0.49, so it shows as 500KB, while
        // 3145728 shows as 3M, with at most two decimals.
        float temp = (float) filesize / 1048576;
        if (temp < 1)
            fileSize = df.format(new Float((float) filesize / 1024).doubleValue()) + "KB";
        else {
            fileSize = df.format(new Float(temp).doubleValue()) + "M";
        }
        return fileSize;
    }
}
