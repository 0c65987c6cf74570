/*
 * Runs AsyncTasks on a shared executor that starts as the platform thread pool and can be replaced
 * with setExecutor; tasks must be non-null and started on the main thread.
 */
package com.tormevex.stat.util;

import android.annotation.TargetApi;
import android.os.AsyncTask;

import java.util.concurrent.Executor;

public class AsyncTasks
{
    private static Executor sExecutor;

    @TargetApi(11)
    private static void init() {
        sExecutor = AsyncTask.THREAD_POOL_EXECUTOR;
    }

    @TargetApi(11)
    public static <P> void safeExecuteOnExecutor(AsyncTask<P, ?, ?> asyncTask, P... params) {
        Preconditions.checkNotNull(asyncTask, "Unable to execute null AsyncTask.");
        Preconditions.checkUiThread("AsyncTask must be executed on the main thread");
        asyncTask.executeOnExecutor(sExecutor, params);
    }

    public static void setExecutor(Executor executor) {
        sExecutor = executor;
    }

    static {
        // Fills sExecutor when the class loads, before any task can be run.
        init();
    }
}
