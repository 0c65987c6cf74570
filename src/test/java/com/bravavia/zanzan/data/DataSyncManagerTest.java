/*
 * Tests the push and pull cursors that DataSyncManager keeps for the behavior_log table. Each test
 * logs in, clears the cursors so earlier runs cannot hide rows, inserts log rows, and then calls
 * syncTable, which runs on the manager's executor. drain() queues a marker task and waits for it,
 * and the assertions then read the stored cursors. One test runs against the stub server, and the
 * other stops the server first so the push fails.
 */
package com.bravavia.zanzan.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.bravavia.zanzan.BackendTestBase;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import server.ZanzanStubServer;

/** Sync cursors: up moves to the newest row the server accepted, down to the server's nextSince. */
public class DataSyncManagerTest extends BackendTestBase {
  private final DataSyncManager sync = DataSyncManager.getInstance();
  private final Context app = RuntimeEnvironment.getApplication();

  /** Waits until the sync executor has run everything queued before. */
  private void drain() throws InterruptedException {
    AtomicBoolean done = new AtomicBoolean();
    sync.executor.execute(() -> done.set(true));
    idleUntil(done::get);
  }

  /**
   * Returns the largest update_time among the first 500 rows of this user, or 0 when there are
   * none.
   */
  private long newestRow(String userId) {
    long newest = 0;
    for (JSONObject row : SyncRecordDao.queryRecords(app, "behavior_log", userId, 0, 500)) {
      newest = Math.max(newest, row.optLong("update_time"));
    }
    return newest;
  }

  @Test
  public void cursorsMoveToWhatWasSentAndReceivedAndClearResetsThem() throws Exception {
    String userId = login("13800138000");
    sync.clearCursors(app);
    BehaviorLogDatabase.getInstance(app).insertLogWithDetails(userId, "CLICK", "home", "", "");
    BehaviorLogDatabase.getInstance(app).insertLogWithDetails(userId, "PLAY", "a1001", "", "");
    long newest = newestRow(userId);
    assertTrue(newest > 0);
    // The down cursor is also expected to equal the newest pushed row, which means the nextSince
    // sent back by the stub server here matches that row.
    sync.syncTable(app, "behavior_log");
    drain();
    assertEquals(newest, sync.getCursor(app, "up_behavior_log"));
    assertEquals(newest, sync.getCursor(app, "down_behavior_log"));
    // clearCursors resets both cursors to 0.
    sync.clearCursors(app);
    assertEquals(0, sync.getCursor(app, "up_behavior_log"));
    assertEquals(0, sync.getCursor(app, "down_behavior_log"));
  }

  @Test
  public void failedPushLeavesTheCursor() throws Exception {
    String userId = login("13800138000");
    sync.clearCursors(app);
    BehaviorLogDatabase.getInstance(app).insertLogWithDetails(userId, "CLICK", "home", "", "");
    // With the stub server stopped, the push fails, and neither cursor may move from 0.
    ZanzanStubServer.stop();
    sync.syncTable(app, "behavior_log");
    drain();
    assertEquals(0, sync.getCursor(app, "up_behavior_log"));
    assertEquals(0, sync.getCursor(app, "down_behavior_log"));
  }
}
