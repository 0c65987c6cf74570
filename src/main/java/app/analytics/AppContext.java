package app.analytics;

import android.app.Application;

import dm.m0_2;

import uq.l_2;

public final class AppContext {
    public static Application application;

    public static final void setApplication(@l_2 Application app) {
        m0_2.p(app, "<set-?>");
        application = app;
    }

    /**
     * Returns the stored application; when it is unset, m0_2.S is called before the return.
     */
    @l_2
    public static final Application getApplication() {
        Application current = application;
        if (current == null) {
            m0_2.S("application");
        }

        return current;
    }
}
