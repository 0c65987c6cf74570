package com.tormevex.base.http;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The one place that points the app's backend hosts elsewhere. With the system property
 * {@code zanzan.api.base} set (e.g. {@code http://127.0.0.1:8080}), the scheme and host of every
 * URL on an {@code *.example} host are replaced by it; unset, URLs stay as the code names them.
 */
public final class ApiHost {
    public static final String PROPERTY = "zanzan.api.base";
    private static final Pattern EXAMPLE_HOST = Pattern.compile("^https?://[^/?#]+\\.example(:\\d+)?(?=[/?#]|$)");

    private ApiHost() {
    }

    public static String base() {
        String base = System.getProperty(PROPERTY);
        if (base == null || base.trim().length() == 0) {
            return null;
        }
        base = base.trim();
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    public static String resolve(String url) {
        String base = base();
        if (base == null || url == null) {
            return url;
        }
        Matcher m = EXAMPLE_HOST.matcher(url);
        return m.find() ? base + url.substring(m.end()) : url;
    }
}
