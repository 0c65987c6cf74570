package com.tormevex.base.util;

import com.tormevex.base.ETApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    /**
     * Both directories sit under the app cache, so the system may clear them when storage is low.
     * The paths are fixed at class load.
     */
    public final static String BASE_PATH = ETApplication.getInstance().getCacheDir() + "/tatatimes/translate";
    public final static String BASE_FOLLOW_PATH = ETApplication.getInstance().getCacheDir() + "/tatatimes/followread";

    /**
     * mkdirs also creates missing parents. Its result is ignored, and a failure only shows later
     * when a copy is attempted.
     */
    public static void checkDirBase() {
        File dir = new File(BASE_PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File followDir = new File(BASE_FOLLOW_PATH);
        if (!followDir.exists()) {
            followDir.mkdirs();
        }
    }

    /**
     * Names the copy after the current milliseconds plus the source extension, e.g. "a/b.mp3"
     * becomes "<millis>.mp3". Returns the absolute path, or null on any IOException.
     */
    public static String copy(String sourceFile) {
        checkDirBase();
        return copyTo(sourceFile, new File(BASE_PATH, System.currentTimeMillis() + getDiffix(sourceFile)));
    }

    /**
     * Named by uuid, so copying again with the same uuid overwrites the earlier file.
     */
    public static String copyFollowTo(String sourceFile, String uuid) {
        checkDirBase();
        return copyTo(sourceFile, new File(BASE_FOLLOW_PATH, uuid + getDiffix(sourceFile)));
    }

    /** Copies sourceFile to file and returns file's absolute path, or null on any IOException. */
    private static String copyTo(String sourceFile, File file) {
        try (FileInputStream inputStream = new FileInputStream(sourceFile);
             FileOutputStream outputStream = new FileOutputStream(file)) {
            int len = 0;
            byte[] b = new byte[1024];
            while ((len = inputStream.read(b)) > 0) {
                outputStream.write(b, 0, len);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns the text from the last dot, including the dot, e.g. "x/y.m4a" gives ".m4a". With no
     * dot in the file name, or with a null path (which throws), it falls back to ".wav".
     */
    public static String getDiffix(String path) {
        String diffix = ".wav";
        try {
            int dot = path.lastIndexOf(".");
            if (dot > path.lastIndexOf(File.separator)) {
                diffix = path.substring(dot);
            }
        } catch (Exception e) {

        }
        return diffix;
    }
}
