package app.analytics;

import uq.l_2;

/**
 * Key and secret passed to UMConfigure by Analytics.initUmeng.
 */
public final class AnalyticsConfig {
    @l_2
    public static final String APP_KEY = "YOUR_UMENG_APP_KEY";
    @l_2
    public static final String APP_SECRET = "YOUR_UMENG_APP_SECRET";
    @l_2
    public static final AnalyticsConfig INSTANCE = new AnalyticsConfig();

}
