/*
 * Constant key and secret that Analytics.initUmeng passes to both UMConfigure.preInit and
 * UMConfigure.init.
 */
package app.analytics;

import org.jetbrains.annotations.NotNull;

public final class AnalyticsConfig {
    @NotNull
    public static final String APP_KEY = "YOUR_UMENG_APP_KEY";
    @NotNull
    public static final String APP_SECRET = "YOUR_UMENG_APP_SECRET";
    @NotNull
    public static final AnalyticsConfig INSTANCE = new AnalyticsConfig();

}
