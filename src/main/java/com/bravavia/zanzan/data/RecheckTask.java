/*
 * Runs on the executor after a successful upload: marks the stored row synced, re-reading it to
 * see whether it changed, then frees the row's in-flight key. If the row still has status 1, a
 * RetryRunnable uploads its newer state.
 */
package com.bravavia.zanzan.data;

public class RecheckTask implements Runnable {
    public final UploadListener listener;

    public RecheckTask(UploadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        PlayHistoryDatabase.HistoryItem latest = null;
        try {
            PlayHistoryDatabase db = listener.store.database;
            boolean unchanged = db.markSynced(listener.session.userKey, listener.record.contentType,
                    listener.record.contentId, listener.record.updateTime);
            latest = db.findHistory(listener.session.userKey, listener.record.contentType, listener.record.contentId);
            // The stored row was touched after upload but still matches: mark it with its own timestamp
            if (!unchanged && ProfileStore.isSameRecord(latest, listener.record)) {
                db.markSynced(listener.session.userKey, listener.record.contentType, listener.record.contentId,
                        latest.updateTime);
                latest = db.findHistory(listener.session.userKey, listener.record.contentType, listener.record.contentId);
            }
        } catch (Throwable ignored) {
        }
        // Freed even when the database calls throw, so a later sync can upload this row again.
        listener.store.inFlightKeys.remove(listener.key);
        if (latest != null && latest.syncStatus == 1) {
            // The retry reuses the original retry count and session id, so a scheduleSync or user
            // change since then still cancels it.
            listener.store.mainHandler.post(new RetryRunnable(this, latest));
        }
    }
}
