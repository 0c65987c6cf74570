/*
 * Forwards one transport callback to CloudSyncEngine on the progress executor. The fired flag
 * passed in lets only the first onSuccess or onFailure through, so each request delivers at most
 * one result.
 */
package com.bravavia.zanzan.ui;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class SyncResponseGuard implements CloudSyncEngine.SyncResponseHandler {
    public final CloudSyncEngine engine;
    public final AtomicBoolean fired;

    public SyncResponseGuard(final CloudSyncEngine engine, final AtomicBoolean fired) {
        this.engine = engine;
        this.fired = fired;}

    @Override
    public void onFailure(final boolean unauthorized) {
        if (fired.compareAndSet(false, true))
            ProgressDatabase.progressExecutor.execute(() -> CloudSyncEngine.deliverFailure(engine, unauthorized));}

    @Override
    public void onSuccess(final JSONObject response) {
        if (fired.compareAndSet(false, true))
            ProgressDatabase.progressExecutor.execute(() -> CloudSyncEngine.deliverPage(engine, response));}
}
