/*
 * Holds fixed version tags and the stats endpoint; STATS_URL is HOST followed by the HANDLER path
 * and query.
 */
package com.tormevex.stat.util;

public class YoudaoParams {
    public static final String SDK_VERSION = "v1";
    public static final String SIGN_TYPE = "v1";

    public static final String HOST = "https://statlog.example";
    public static final String HANDLER = "/stat/api.s?h=UKeepHandler";
    public static final String STATS_URL = HOST + HANDLER;

}
