/*
 * Callback for an upload request that logs the outcome and releases the worker thread waiting in
 * DataSyncManager.pushRows.
 */
package com.bravavia.zanzan.data;

import com.tormevex.base.http.HttpModuleHandleListener;

public class DataSyncUpListener implements HttpModuleHandleListener {
    public final DataSyncManager manager; public final String table; public final java.util.concurrent.atomic.AtomicReference ref; public final java.util.concurrent.CountDownLatch latch;
    public DataSyncUpListener(final DataSyncManager manager, final String table, final java.util.concurrent.atomic.AtomicReference<Object> ref, final java.util.concurrent.CountDownLatch latch) {
        this.manager = manager; this.table = table; this.ref = ref; this.latch = latch;
    }
    @Override public void onComplete(Object rsp, Object obj) {
        android.util.Log.d(DataSyncManager.LOG_TAG, "callUp[" + table + "] onComplete，返回=" + obj);
        // Stored before the countdown, so pushRows reads this value once await returns.
        ref.set(obj); latch.countDown();
    }
    @Override public void onFail(Object rsp, String status) {
        // On failure ref stays null, which pushRows reports as a failed push, leaving the up
        // cursor unchanged for a retry.
        android.util.Log.e(DataSyncManager.LOG_TAG, "callUp[" + table + "] onFail，msg=" + status); latch.countDown();
    }
}
