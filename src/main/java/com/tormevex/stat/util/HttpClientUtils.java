/*
 * Sets a DefaultHttpClient's default proxy route from the JVM's http.proxyHost and http.proxyPort
 * system properties.
 */
package com.tormevex.stat.util;

import android.content.Context;
import android.text.TextUtils;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

public final class HttpClientUtils {
    private HttpClientUtils() {
    }

    /** Routes an HttpClient through the system's HTTP proxy when one is set. */
    public static class HttpApnSetting {
        private final Context context;

        public HttpApnSetting(Context context) {
            this.context = context;
        }

        public void setApn(DefaultHttpClient client) {
            String host = System.getProperty("http.proxyHost");
            String port = System.getProperty("http.proxyPort");
            // Both properties must be non-empty, or the client keeps whatever route it had.
            if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(port)) {
                try {
                    // A non-numeric port such as "abc" throws NumberFormatException, which is
                    // swallowed, leaving no proxy set.
                    client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(host, Integer.parseInt(port)));
                } catch (NumberFormatException ignored) {
                }
            }
        }
    }
}
