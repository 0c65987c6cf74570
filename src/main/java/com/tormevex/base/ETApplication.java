package com.tormevex.base;

import android.app.Activity;
import android.app.Application;

/**
 * Holds the running application and the activity last resumed, for code that has no context of
 * its own.
 */
public class ETApplication {
    private static Application instance;
    public static Activity currentActivity;

    public static void initConfig(Application application) {
        instance = application;
    }

    public static Application getInstance() {
        return instance;
    }

    public static Activity getCurrentInstance() {
        return currentActivity;
    }

    public static void setCurrentInstance(Activity activity) {
        currentActivity = activity;
    }
}
