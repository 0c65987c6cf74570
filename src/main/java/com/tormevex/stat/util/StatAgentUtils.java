package com.tormevex.stat.util;

import android.content.Context;
import android.text.TextUtils;

public class StatAgentUtils {

    public static boolean isAgentForbidden;

    /**
     * True only when the flag is set and a proxy is configured. Either one alone still allows
     * traffic.
     */
    public static boolean isNetworkForbidden(Context context) {
        return isAgentForbidden && isWifiProxy(context);
    }

    // A proxy is considered set when both host and port system properties are present
    private static boolean isWifiProxy(Context context) {
        String proxyAddress = System.getProperty("http.proxyHost");
        String portStr = System.getProperty("http.proxyPort");
        // A missing port becomes -1, which the check below treats as no proxy.
        int proxyPort = Integer.parseInt((portStr != null ? portStr : "-1"));

        return (!TextUtils.isEmpty(proxyAddress)) && proxyPort != -1;
    }

}
