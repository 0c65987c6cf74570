package app.analytics;

import bm.o_2;

import cl.k1_2;
import cl.l1_2;

import com.umeng.commonsdk.UMConfigure;

import uq.l_2;

public final class Analytics {

    @l_2
    public static String channel = "unknown";

    @o_2
    public static void initialize(boolean send, @l_2 String appChannel) {

        // The channel is stored before the probe, so it is updated even when Umeng is not started.
        channel = appChannel;
        // Probe whether the application has been set; a failure is kept as the result
        Object result;
        try {
            AppContext.getApplication().hashCode();
            result = k1_2.b(Boolean.TRUE);
        } catch (Throwable e) {
            result = k1_2.b(l1_2.a(e));
        }

        // A failed probe is treated as null, so main is true only when the probe yielded TRUE.
        boolean main = Boolean.TRUE.equals(k1_2.i(result) ? (Boolean) null : result);
        // Umeng starts only when the application is set and send is true.
        if (main && send) {
            INSTANCE.initUmeng();
        }
    }

    // Falls back to the default channel when bit 1 of the mask is set
    public static void initializeWithDefaults(boolean send, String appChannel, int mask, Object marker) {

        // Any other bits of mask, and marker, have no effect.
        if ((mask & 2) != 0) {
            appChannel = "unknown";
        }

        initialize(send, appChannel);
    }

    public final void initUmeng() {

        // Logging is switched off before any Umeng call; preInit runs before init with the same
        // key and channel.
        UMConfigure.setLogEnabled(false);
        UMConfigure.preInit(AppContext.getApplication(), AnalyticsConfig.APP_KEY, channel);
        UMConfigure.init(AppContext.getApplication(), AnalyticsConfig.APP_KEY, channel, 1, AnalyticsConfig.APP_SECRET);
    }

    @l_2
    public static final Analytics INSTANCE = new Analytics();
}
