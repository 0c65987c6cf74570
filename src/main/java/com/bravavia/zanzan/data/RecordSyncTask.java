/*
 * Executor job that reads up to 100 unsynced rows for the session owner and posts them to the main
 * thread for upload, carrying the retry count and session id taken in syncRecord.
 */
package com.bravavia.zanzan.data;

import java.util.Collections;
import java.util.List;

public class RecordSyncTask implements Runnable {
    public final ProfileStore store;
    public final ProfileStore.Session session;
    public final int retry;
    public final String sessionId;

    public RecordSyncTask(ProfileStore store, ProfileStore.Session session, int retry, String sessionId) {
        this.store = store;
        this.session = session;
        this.retry = retry;
        this.sessionId = sessionId;
    }

    @Override
    public void run() {
        List<PlayHistoryDatabase.HistoryItem> records;
        try {
            records = store.database.listUnsynced(session.userKey, 100);
        } catch (Throwable ignored) {
            // A read failure uploads nothing rather than ending the task with an exception.
            records = Collections.emptyList();
        }
        store.mainHandler.post(new RecordUploadRunnable(this, records));
    }
}
