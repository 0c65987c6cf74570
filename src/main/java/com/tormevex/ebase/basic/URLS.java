/*
 * Builds endpoint strings once at class initialization: HOST switches on UserConfig.DEBUG_HOST,
 * the API URL appends the project name and script path, and the upload URL extends the file host.
 */
package com.tormevex.ebase.basic;

import com.tormevex.base.UserConfig;

public class URLS {
    public final static String projectName = "contentapi";
    public final static String HOST = (UserConfig.DEBUG_HOST ? "https://test.appapi.example/" : "https://english.appapi.example/");
    public static final String TATAERAAPI_URL = URLS.HOST + projectName + "/api.s?";

    public static final String FILESYSTEM_URL = "https://filesystem.appfiles.example/";
    public static final String FILEUPLOAD_URL = FILESYSTEM_URL + "filesystem/file.s";
}
