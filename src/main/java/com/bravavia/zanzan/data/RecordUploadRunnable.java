/*
 * Main-thread step that passes each listed row to uploadRecord with the batch's session, retry
 * count and session id; uploadRecord's checks may skip any of them.
 */
package com.bravavia.zanzan.data;

import java.util.List;

public class RecordUploadRunnable implements Runnable {
    public final RecordSyncTask syncTask;
    public final List<PlayHistoryDatabase.HistoryItem> records;

    public RecordUploadRunnable(RecordSyncTask syncTask, List<PlayHistoryDatabase.HistoryItem> records) {
        this.syncTask = syncTask;
        this.records = records;
    }

    @Override
    public void run() {
        for (PlayHistoryDatabase.HistoryItem item : records) {
            syncTask.store.uploadRecord(syncTask.session, item, syncTask.retry, syncTask.sessionId);
        }
    }
}
