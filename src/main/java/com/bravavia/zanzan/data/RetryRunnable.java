/*
 * Main-thread re-upload of the row RecheckTask read back, reusing the first upload's session,
 * retry count and session id so the same guards apply.
 */
package com.bravavia.zanzan.data;

public class RetryRunnable implements Runnable {
    public final RecheckTask task;
    public final PlayHistoryDatabase.HistoryItem latest;

    public RetryRunnable(RecheckTask task, PlayHistoryDatabase.HistoryItem latest) {
        this.task = task;
        this.latest = latest;
    }

    @Override
    public void run() {
        task.listener.store.uploadRecord(task.listener.session, latest, task.listener.retry, task.listener.sessionId);
    }
}
