package com.tormevex.base.http;

import android.content.Context;
import android.util.Log;

/**
 * Uncaught-exception handler: logs the crash, lets the app close its activities through the end
 * listener, then hands the exception to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance;
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;
    private CrashHandleEndListener endListener;

    public interface CrashHandleEndListener {
        void exitApp();
    }

    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            defaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    public void setCrashHandleEndListener(CrashHandleEndListener listener) {
        this.endListener = listener;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e("CrashHandler", "uncaught exception in " + thread.getName() + " (" + (context != null ? context.getPackageName() : "") + ")", ex);
        if (endListener != null) {
            try {
                endListener.exitApp();
            } catch (Throwable ignored) {
            }
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
