/*
 * PollTask host for scheduleSync. It counts as available only while the session is still current,
 * delays steps 100 ms on the main handler and measures time with the elapsed-realtime clock. Its
 * check clears history on the server; its result step deletes the owner's local rows. onFinished
 * frees the owner's pending key, reports the outcome and, after a failure while the session is
 * still current, resumes normal uploads through syncRecord.
 */
package com.bravavia.zanzan.data;

import android.os.SystemClock;

import com.tormevex.base.http.HttpModuleHandleListener;

public class SyncRetryCallback implements PollTask.PollHost {
    public final ProfileStore store;
    public final ProfileStore.Session session;
    public final String sessionId;
    public final ProfileStore.ResultCallback callback;

    public SyncRetryCallback(ProfileStore store, ProfileStore.Session session, String sessionId, ProfileStore.ResultCallback callback) {
        this.store = store;
        this.session = session;
        this.sessionId = sessionId;
        this.callback = callback;
    }

    @Override
    public boolean isAvailable() {
        return store.isCurrentUser(session, sessionId);
    }

    @Override
    public void postDelayed(Runnable r) {
        store.mainHandler.postDelayed(r, 100);
    }

    @Override
    public long currentTime() {
        // Elapsed realtime keeps counting in sleep and ignores wall-clock changes.
        return SystemClock.elapsedRealtime();
    }

    @Override
    public boolean useFirstCheck() {
        // True while any upload for this owner is still awaiting a response.
        return store.hasPendingPrefix(session.userKey);
    }

    @Override
    public void onFinished(boolean finalDone) {
        store.pendingKeys.remove(session.userKey);
        if (callback != null) {
            callback.onResult(finalDone);
        }
        if (!finalDone && store.isCurrentUser(session, sessionId)) {
            store.syncRecord(session);
        }
    }

    @Override
    public void requestCheck(final PollTask.ResultCallback resultCallback) {
        // Without a server identifier there is nothing to clear remotely.
        if (ProfileStore.isEmpty(session.displayName)) {
            resultCallback.onResult(false);
            return;
        }
        final HttpModuleHandleListener formattedListener = new HttpModuleHandleListener() {
            // Only the first of onComplete or onFail is delivered; the flag is read and set only
            // in posted main-thread runnables.
            public boolean done;

            @Override
            public void onComplete(Object requester, Object model) {
                store.mainHandler.post(() -> {
                    if (done) {
                        return;
                    }
                    done = true;
                    // Success needs an ApiResponse with code 200; any other model counts as
                    // failure.
                    boolean success = model instanceof ApiResponse && ((ApiResponse) model).code == 200;
                    resultCallback.onResult(success);
                });
            }

            @Override
            public void onFail(Object requester, String message) {
                store.mainHandler.post(() -> {
                    if (done) {
                        return;
                    }
                    done = true;
                    resultCallback.onResult(false);
                });
            }
        };
        ZanzanApiClient.getInstance().clearHistory(session.displayName, formattedListener);
    }

    @Override
    public void requestResult(final PollTask.ResultCallback resultCallback) {
        store.clearRecordsInternal(session, resultCallback::onResult);
    }
}
