/*
 * Holds the process-wide Application; setApplication rejects null, and getApplication throws
 * UninitializedPropertyAccessException if read before it is set, so setting it must come first.
 */
package com.tormevex.base;

import android.app.Application;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class ApplicationKt {
    public static Application application;

    @NotNull
    public static final Application getApplication() {
        Application app = application;
        if (app != null) {
            return app;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("application");
            return null;
        }
    }

    public static final void setApplication(@NotNull Application value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        application = value;
    }

}
