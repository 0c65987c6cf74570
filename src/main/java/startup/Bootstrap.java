package startup;

import com.tormevex.base.ApplicationKt;
import com.tormevex.base.ETApplication;
import com.tormevex.base.util.ExternalTempDirUtilKt;
import com.tormevex.wxsdk.WxSdkInitializer;

import app.analytics.AppContext;

/**
 * Start-up work of the init providers (global application, clean-on-exit directory, Umeng and WX
 * application), done from Application.onCreate for a process in which the providers did not run.
 */
public final class Bootstrap {
    private Bootstrap() {
    }

    public static void initCore() {
        if (ApplicationKt.application == null) {
            ApplicationKt.setApplication(ETApplication.getInstance());
            ExternalTempDirUtilKt.initExternalCleanOnExitDir();
        }
    }

    public static void initExtras() {
        if (AppContext.application == null) {
            AppContext.setApplication(ETApplication.getInstance());
        }
        if (WxSdkInitializer.getContext() == null) {
            WxSdkInitializer.setApplication(ETApplication.getInstance());
        }
    }
}
