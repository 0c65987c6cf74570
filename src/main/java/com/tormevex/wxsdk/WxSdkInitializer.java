package com.tormevex.wxsdk;

import android.app.Application;
import android.content.Context;

/** Holds the application for the WeChat share and image code; set at process start. */
public final class WxSdkInitializer {
    public static Context context;

    private WxSdkInitializer() {
    }

    public static void setApplication(Application application) {
        context = application;
    }

    public static Context getContext() {
        return context;
    }
}
