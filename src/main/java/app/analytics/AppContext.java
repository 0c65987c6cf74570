/*
 * Keeps one process-wide Application in a static field. setApplication rejects null through
 * Intrinsics, and getApplication throws when nothing has been stored, which Analytics.initialize
 * catches to decide whether to start analytics.
 */
package app.analytics;

import android.app.Application;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class AppContext {
    public static Application application;

    public static final void setApplication(@NotNull Application app) {
        Intrinsics.checkNotNullParameter(app, "<set-?>");
        application = app;
    }

    /**
     * Returns the stored application; when it is unset, Intrinsics.throwUninitializedPropertyAccessException is called before the return.
     */
    @NotNull
    public static final Application getApplication() {
        Application current = application;
        if (current == null) {
            Intrinsics.throwUninitializedPropertyAccessException("application");
        }

        return current;
    }
}
