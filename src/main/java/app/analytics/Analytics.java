/*
 * Stores the given channel, then starts the UMConfigure SDK only when the caller asks to send and
 * an application is already stored in AppContext. The probe catches the exception that
 * AppContext.getApplication raises when nothing is stored, so AppContext.setApplication must run
 * before initialize for initUmeng to be reached. initUmeng reads the static channel, so it relies
 * on initialize having set it first.
 */
package app.analytics;

import kotlin.jvm.JvmStatic;

import kotlin.Result;
import kotlin.ResultKt;

import com.umeng.commonsdk.UMConfigure;

import org.jetbrains.annotations.NotNull;

public final class Analytics {

    @NotNull
    public static String channel = "unknown";

    @JvmStatic
    public static void initialize(boolean send, @NotNull String appChannel) {

        channel = appChannel;
        // Probe whether the application has been set; a failure is kept as the result
        Object result;
        try {
            AppContext.getApplication().hashCode();
            result = Boolean.TRUE;
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }

        // A caught failure maps to null and therefore to false; only a successful probe yields
        // true.
        boolean main = Boolean.TRUE.equals(result instanceof Result.Failure ? (Boolean) null : result);
        if (main && send) {
            INSTANCE.initUmeng();
        }
    }

    // Falls back to the default channel when bit 1 of the mask is set
    public static void initializeWithDefaults(boolean send, String appChannel, int mask, Object marker) {

        if ((mask & 2) != 0) {
            appChannel = "unknown";
        }

        initialize(send, appChannel);
    }

    public final void initUmeng() {

        UMConfigure.setLogEnabled(false);
        UMConfigure.preInit(AppContext.getApplication(), AnalyticsConfig.APP_KEY, channel);
        UMConfigure.init(AppContext.getApplication(), AnalyticsConfig.APP_KEY, channel, 1, AnalyticsConfig.APP_SECRET);
    }

    @NotNull
    public static final Analytics INSTANCE = new Analytics();
}
