/*
 * HTTP callback that hands a download-page result back to the worker thread blocked in
 * DataSyncManager.fetchPage.
 */
package com.bravavia.zanzan.data;

import com.tormevex.base.http.HttpModuleHandleListener;

public class DataSyncDownListener implements HttpModuleHandleListener {
    public final DataSyncManager manager; public final java.util.concurrent.atomic.AtomicReference ref; public final java.util.concurrent.CountDownLatch latch;
    public DataSyncDownListener(final DataSyncManager manager, final java.util.concurrent.atomic.AtomicReference<Object> ref, final java.util.concurrent.CountDownLatch latch) {
        this.manager = manager; this.ref = ref; this.latch = latch;
    }
    /**
     * The result is stored before the countdown, so the waiting thread sees it as soon as await
     * returns.
     */
    @Override public void onComplete(Object rsp, Object obj) { ref.set(obj); latch.countDown(); }
    /**
     * On failure the reference stays null, which parsePage turns into a null page and pullTable
     * treats as the end of the pull.
     */
    @Override public void onFail(Object rsp, String status) { latch.countDown(); }
}
