/*
 * Two-way sync of local tables with a server, driven by per-table cursors kept in a preference
 * file. syncAll and syncTable run pushTable then pullTable for each table on one background
 * executor, while scheduleUpload debounces pushes per table on the main looper. pushTable reads
 * local rows past the up cursor, sends them through pushRows, and advances the cursor to the
 * highest update_time only on success. pullTable pages through fetchPage from the down cursor,
 * inserts each row and moves the cursor to nextSince. Each network call is posted to the main
 * thread while the worker blocks on a latch for up to 30 seconds.
 */
package com.bravavia.zanzan.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tormevex.base.storage.SecureStorage;

import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import login.UserInfo;
import login.LoginManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 数据同步：各表按上行游标推送脏数据，按下行游标分页拉取增量数据。
 *
 * 下行游标用 nextSince 推进，配 pageSize，hasMore 控制翻页。
 */
public final class DataSyncManager {

    public static final String LOG_TAG = "SYNC";
    public static final DataSyncManager INSTANCE = new DataSyncManager();

    /**
     * Preference file holding the cursors under the keys "up_" plus table and "down_" plus table;
     * clearCursors wipes the whole file.
     */
    public static final String PREF_NAME = "sync_cursor";
    /**
     * Longest wait, in seconds, for a push or pull callback before the worker stops waiting.
     */
    public static final long TIMEOUT_SECONDS = 30;
    /**
     * Delay before a scheduled upload runs; each new call for the same table within this window
     * restarts it.
     */
    public static final long DEBOUNCE_MS = 800;

    /**
     * Tables covered by syncAll, in this order; syncTable and scheduleUpload accept any table
     * name.
     */
    public static final String[] TABLES = {
            "study_item",
            "word_item",
            "daily_plan",
            "reading_record",
            "behavior_log",
            "video_history",
            "question_history",
            "usage_duration"
    };

    public static DataSyncManager getInstance() { return INSTANCE; }

    /**
     * A single thread, so queued pushes and pulls run one at a time in submission order.
     */
    public final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Guards syncAll only; syncTable and scheduleUpload never check it, so their tasks can queue
     * alongside a full sync.
     */
    public final AtomicBoolean syncRunning = new AtomicBoolean(false);
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final java.util.Set<String> seenTables = new java.util.HashSet<>();
    /**
     * Latest pending debounce Runnable per table, so the next scheduleUpload can cancel it; each
     * entry removes itself when it fires.
     */
    public final Map<String, Runnable> pendingRunnables = new ConcurrentHashMap<>();

    // ================= 全量同步 =================

    public void syncAll(Context context) {
        if (context == null) return;
        // The queued task captures the application context rather than the caller's context.
        Context app = context.getApplicationContext();
        UserInfo user = LoginManager.getInstance().getLoginUser();
        // No logged-in user means nothing is queued; the user id is read once here, before the
        // task runs.
        if (user == null) return;
        String userId = String.valueOf(user.getUserId());
        // Only one full sync at a time: a second call while the flag is set returns without
        // queuing anything.
        if (!syncRunning.compareAndSet(false, true)) return;

        executor.execute(() -> {
            try {
                // Each table is pushed before it is pulled, and an exception in one table is
                // dropped so the rest still run.
                for (String table : TABLES) {
                    try {
                        pushTable(app, userId, table);
                        pullTable(app, userId, table);
                    } catch (Exception perTable) {
                        // 单表异常吞掉，让剩余表继续同步
                    }
                }
            } finally {
                // Reset in finally so even an Error escaping the loop cannot leave the flag set
                // and block later full syncs.
                syncRunning.set(false);
            }
        });
    }

    public void syncTable(Context context, String table) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        UserInfo user = LoginManager.getInstance().getLoginUser();
        if (user == null) return;
        String userId = String.valueOf(user.getUserId());
        // Same push-then-pull pair as syncAll for a single table, without the running flag; any
        // exception is dropped silently.
        executor.execute(() -> {
            try {
                pushTable(app, userId, table);
                pullTable(app, userId, table);
            } catch (Exception ignored) {}
        });
    }

    public void scheduleUpload(Context context, String table) {
        if (context == null || table == null) {
            android.util.Log.w(LOG_TAG, "notifyChanged 跳过：context 或 table 为空");
            return;
        }
        Context app = context.getApplicationContext();
        android.util.Log.d(LOG_TAG, "notifyChanged 收到变更：table=" + table
                + "，将在 " + DEBOUNCE_MS + "ms 后上行");
        // 防抖：同 table 的旧调度先取消
        Runnable old = pendingRunnables.get(table);
        // Removing the earlier Runnable restarts the 800 ms window: calls at 0 ms and 500 ms give
        // a single push at about 1300 ms.
        if (old != null) mainHandler.removeCallbacks(old);
        // 防抖 Runnable 在主线程触发，只读取登录用户并把 pushTable 投递到 executor。
        Runnable runnable = () -> {
            // Dropped from the map first, so a later call does not try to cancel a Runnable that
            // has already run.
            pendingRunnables.remove(table);
            // The user is read when the timer fires, not when scheduled, so a logout inside the
            // window skips the push.
            UserInfo user = LoginManager.getInstance().getLoginUser();
            if (user == null) {
                android.util.Log.w(LOG_TAG, "notifyChanged[" + table + "] 防抖触发但 user==null，跳过（未登录）");
                return;
            }
            String userId = String.valueOf(user.getUserId());
            android.util.Log.d(LOG_TAG, "notifyChanged[" + table + "] 防抖触发，userId=" + userId + "，开始上行");
            // Only a push is queued here; no pull follows it.
            executor.execute(() -> {
                try {
                    pushTable(app, userId, table);
                } catch (Exception e) {
                    android.util.Log.e(LOG_TAG, "pushTable[" + table + "] 异常", e);
                }
            });
        };
        // Stored before posting, so the next call for this table can find and cancel it.
        pendingRunnables.put(table, runnable);
        mainHandler.postDelayed(runnable, DEBOUNCE_MS);
    }

    // ================= 通用拉取 =================

    public final void pullTable(Context context, String userId, String table) {
        // At most 50 pages per call; at 500 rows a page that caps one pull at 25,000 rows, and the
        // rest waits for a later call.
        for (int i = 0; i < 50; i++) {
            // Re-read on every loop, picking up the cursor saved after the previous page.
            long since = getCursor(context, "down_" + table);
            SyncPage page = fetchPage(userId, table, since, 500);
            // A null page, whether from failure, timeout or a non-map result, ends the pull
            // without moving the cursor.
            if (page == null) return;
            if (page.items == null || page.items.isEmpty()) return;

            for (JSONObject json : page.items) {
                try {
                    // A failed insert of one row is ignored and does not stop the cursor from
                    // moving past that row.
                    SyncRecordDao.insertRecord(context, table, json);
                } catch (Exception ignored) {}
            }
            // 游标按 nextSince 推进
            if (page.nextSince <= since) return; // 游标未前进，终止避免卡死
            saveCursor(context, "down_" + table, page.nextSince);
            // With hasMore false the loop stops after saving the cursor, so the next pull starts
            // from nextSince.
            if (!page.hasMore) return;
        }
    }

    // ================= 通用推送 =================

    public final void pushTable(Context context, String userId, String table) {
        // The cursor reads as 0 when it was never saved, so the first push starts from the
        // beginning.
        long since = getCursor(context, "up_" + table);
        android.util.Log.d(LOG_TAG, "pushTable[" + table + "] 上行游标 up_" + table + "=" + since
                + "，开始读脏数据");
        List<JSONObject> dirty;
        try {
            // Queries this user's local rows past the up cursor, with 500 passed as the batch
            // limit; a larger backlog goes out over later calls.
            dirty = SyncRecordDao.queryRecords(context, table, userId, since, 500);
        } catch (Exception e) {
            // 读取脏数据失败时跳过本表上行
            android.util.Log.e(LOG_TAG, "pushTable[" + table + "] queryDirty 异常（多半是本地表缺列/库没升级）", e);
            return;
        }
        if (dirty == null || dirty.isEmpty()) {
            android.util.Log.w(LOG_TAG, "pushTable[" + table + "] 没有脏数据（update_time>"
                    + since + " 的行为 0）——可能：游标过大/写入未刷update_time/本表无新数据");
            return;
        }
        android.util.Log.d(LOG_TAG, "pushTable[" + table + "] 读到 " + dirty.size() + " 条脏数据，准备上行");

        JSONArray rows = new JSONArray();
        // Starting from since keeps the cursor from moving backward when rows lack update_time,
        // which optLong reads as 0; with cursor 1000 and rows at 1200 and 1500 it ends at 1500.
        long maxUpdateTime = since;
        for (JSONObject json : dirty) {
            rows.put(json);
            long t = json.optLong("update_time", 0);
            if (t > maxUpdateTime) maxUpdateTime = t;
        }

        android.util.Log.d(LOG_TAG, "pushTable[" + table + "] 调 callUp 发请求...");
        // Blocks this worker until the callback arrives or 30 seconds pass.
        boolean success = pushRows(userId, table, rows.toString());
        android.util.Log.d(LOG_TAG, "pushTable[" + table + "] callUp 返回 ok=" + success
                + (success ? "，游标推进到 " + maxUpdateTime : "（上行失败，游标不动，下次重试）"));
        if (success) {
            // The cursor moves only after a confirmed success; on failure the same rows are read
            // and sent again next time.
            saveCursor(context, "up_" + table, maxUpdateTime);
            // After a successful behavior_log upload, each row whose target is
            // daily_loop_completed passes its content and the user id to UsageCounter.increment.
            if ("behavior_log".equals(table)) {
                for (JSONObject row : dirty) {
                    if ("daily_loop_completed".equals(row.optString("target"))) {
                        UsageCounter.increment(userId, row.optString("content"));
                    }
                }
            }
        }
    }

    // ================= HTTP =================

    public final SyncPage parsePage(Object data, long fallbackSince) {
        if (!(data instanceof Map)) return null;
        @SuppressWarnings("unchecked")
        Map<String, Object> dataMap = (Map<String, Object>) data;

        SyncPage page = new SyncPage();
        page.items = new ArrayList<>();

        Object datas = dataMap.get("datas");
        if (datas instanceof List<?>) {
            for (Object raw : (List<?>) datas) {
                // Map elements are wrapped as JSONObject and JSONObject elements are kept; any
                // other element type is skipped.
                if (raw instanceof Map) page.items.add(new JSONObject((Map) raw));
                else if (raw instanceof JSONObject) page.items.add((JSONObject) raw);
            }
        }

        page.nextSince = parseCursor(dataMap.get("nextSince"), fallbackSince);
        Object hasMoreObj = dataMap.get("hasMore");
        // Accepts a Boolean or its text form; a missing value becomes the string "null", which
        // parses as false.
        page.hasMore = hasMoreObj instanceof Boolean
                ? (Boolean) hasMoreObj : Boolean.parseBoolean(String.valueOf(hasMoreObj));
        return page;
    }

    public final long parseCursor(Object obj, long fallback) {
        if (obj == null) return fallback;
        // Goes through double so values such as 1.7E12 still yield a long; fractions are
        // truncated, so 123.9 gives 123.
        try { return (long) Double.parseDouble(String.valueOf(obj)); }
        catch (Exception e) { return fallback; }
    }

    /**
     * One page of pulled rows, the cursor to resume from, and whether another page follows.
     */
    public static class SyncPage {
        public List<JSONObject> items;
        public long nextSince;
        public boolean hasMore;
    }

    /** 下拉：主线程 callDown，结果 parse 到 SyncPage。 */
    public final SyncPage fetchPage(String userId, String table, long since, int pageSize) {
        // One-shot latch released by the listener on success or failure, or here if starting the
        // request throws.
        CountDownLatch latch = new CountDownLatch(1);
        java.util.concurrent.atomic.AtomicReference<Object> ref = new java.util.concurrent.atomic.AtomicReference<>(null);
        try {
            // The request starts on the main thread while the caller waits; called from the main
            // thread itself, the posted task could not run until the 30 second wait ran out.
            mainHandler.post(() -> {
                try {
                    DataSyncClient.getInstance().syncDown(userId, table, since, pageSize, new DataSyncDownListener(this, ref, latch));
                } catch (Throwable t) {
                    android.util.Log.e(LOG_TAG, "callDown[" + table + "] 主线程发请求异常", t);
                    latch.countDown();
                }
            });
            // The timeout result is not checked: whatever ref holds afterwards is parsed, and null
            // gives a null page.
            latch.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Throwable ignored) {
            // An interrupted wait returns null, which ends the pull.
            return null;
        }
        return parsePage(ref.get(), since);
    }

    /** 上行：主线程 callUp，等待回调返回并校验成功。 */
    public final boolean pushRows(String userId, String table, String rowsJson) {
        CountDownLatch latch = new CountDownLatch(1);
        java.util.concurrent.atomic.AtomicReference<Object> ref = new java.util.concurrent.atomic.AtomicReference<>(null);
        try {
            int len = rowsJson == null ? 0 : rowsJson.length();
            android.util.Log.d(LOG_TAG, "callUp[" + table + "] 发起请求 → h=DataSyncUpHandler, userId=" + userId
                    + ", rows长度=" + len + " 字节");
            // 请求在主线程发起，当前线程等待回调
            mainHandler.post(() -> {
                try {
                    DataSyncClient.getInstance().syncUp(userId, table, rowsJson, new DataSyncUpListener(this, table, ref, latch));
                } catch (Throwable t) {
                    android.util.Log.e(LOG_TAG, "callUp[" + table + "] 主线程发请求异常", t);
                    latch.countDown();
                }
            });
            // A timeout is only logged; the outcome is still judged from ref, which stays null
            // unless the callback has already run.
            boolean completed = latch.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (!completed) {
                android.util.Log.e(LOG_TAG, "callUp[" + table + "] 等待超时（"
                        + TIMEOUT_SECONDS + "s 内无回调）");
            }
        } catch (Throwable t) {
            android.util.Log.e(LOG_TAG, "callUp[" + table + "] 抛异常", t);
            return false;
        }
        Object data = ref.get();
        if (data instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) data;
            Object ok = map.get("ok");
            // Success needs a Map whose "ok" value is Boolean true; a string "true" or a missing
            // key counts as failure.
            return Boolean.TRUE.equals(ok);
        }
        android.util.Log.w(LOG_TAG, "callUp[" + table + "] 无有效返回（data=" + data + "），视为失败");
        return false;
    }

    // ================= 持久化 =================

    public final long getCursor(Context context, String key) {
        // Missing keys read as 0, the starting point for both directions.
        return SecureStorage.preferences(context, PREF_NAME).getLong(key, 0);
    }

    public final void saveCursor(Context context, String key, long value) {
        SecureStorage.preferences(context, PREF_NAME).edit().putLong(key, value).apply();
    }

    /**
     * 清空所有上下行游标。
     */
    public void clearCursors(Context context) {
        if (context == null) return;
        // After this, the next push and pull for every table start again from cursor 0.
        SecureStorage.preferences(context, PREF_NAME).edit().clear().apply();
    }
}
