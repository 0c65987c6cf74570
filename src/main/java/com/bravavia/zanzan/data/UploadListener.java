/*
 * Receives the server's answer for one row upload; both callbacks hop to the main thread, and done
 * lets only the first one act. A 200 response queues a RecheckTask on the executor, which frees
 * the row's key later. Failure or another code frees the key at once and ensures the network
 * callback exists so a reconnect retries the sync.
 */
package com.bravavia.zanzan.data;

import com.tormevex.base.http.HttpModuleHandleListener;

public class UploadListener implements HttpModuleHandleListener {
    public boolean done;
    public final ProfileStore store;
    public final String key;
    public final ProfileStore.Session session;
    public final PlayHistoryDatabase.HistoryItem record;
    public final int retry;
    public final String sessionId;

    public UploadListener(ProfileStore store, String key, ProfileStore.Session session, PlayHistoryDatabase.HistoryItem record, int retry, String sessionId) {
        this.store = store;
        this.key = key;
        this.session = session;
        this.record = record;
        this.retry = retry;
        this.sessionId = sessionId;
    }

    public final void recheckRecord() {
        // Queued on the executor so the recheck runs after database writes already submitted.
        store.executor.execute(new RecheckTask(this));
    }

    @Override
    public void onComplete(Object requester, Object model) {
        store.mainHandler.post(() -> {
            if (done) {
                return;
            }
            done = true;
            boolean success = model instanceof ApiResponse && ((ApiResponse) model).code == 200;
            if (success) {
                recheckRecord();
                return;
            }
            // Freeing the key lets the next syncRecord try this row again.
            store.inFlightKeys.remove(key);
            store.registerNetworkCallback();
        });
    }

    @Override
    public void onFail(Object requester, String message) {
        store.mainHandler.post(() -> {
            if (done) {
                return;
            }
            done = true;
            store.inFlightKeys.remove(key);
            store.registerNetworkCallback();
        });
    }
}
