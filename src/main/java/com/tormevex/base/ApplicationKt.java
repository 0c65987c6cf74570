package com.tormevex.base;

import android.app.Application;

import dm.Intrinsics;

import uq.NotNull;

public final class ApplicationKt {
    public static Application application;

    /**
     * setApplication must run before the first read. This includes Constant's static initializer,
     * which reads it when the class loads.
     */
    @NotNull
    public static final Application getApplication() {
        Application app = application;
        if (app != null) {
            return app;
        } else {
            Intrinsics.S("application");
            return null;
        }
    }

    public static final void setApplication(@NotNull Application value) {
        Intrinsics.p(value, "<set-?>");
        application = value;
    }

}
