/*
 * Coordinates learning-progress sync per user key on the main thread. scheduleSync debounces
 * requests by replacing any pending runnable, and syncNow starts a sync at once. doSync checks the
 * key, token and baby id, marks the key as syncing, and hands the work to a CloudSyncEngine on the
 * progress executor; the engine's network callback posts back to the main thread to send the
 * request. onSyncFinished clears the syncing mark and, depending on the stored status, queues a
 * follow-up sync or one of up to three delayed retries. mergeProgress combines two progress
 * records field by field.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.tormevex.base.http.SuperDataMan;
import com.bravavia.zanzan.data.ProfileStore;
import com.bravavia.zanzan.data.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forest learning progress sync: debounces sync requests, retries offline syncs and merges
 * progress records.
 */
public final class SyncManager extends SuperDataMan {
    public static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Keys with a sync in flight. doSync returns early for these keys, and onSyncFinished removes
     * them.
     */
    public static final java.util.Set<String> syncingKeys = new java.util.HashSet<String>();
    /**
     * Holds one debounced runnable per key, so a new scheduleSync cancels the previous one.
     */
    public static final java.util.Map<String, Runnable> pendingRunnables = new java.util.HashMap<String, Runnable>();
    /**
     * Number of retries scheduled per key since the last successful sync or syncNow call.
     */
    public static final java.util.Map<String, Integer> retryCounts = new java.util.HashMap<String, Integer>();
    private static final int CELL_LIMIT = 100;
    private static final long CELL_WINDOW_MS = 120_000;
    private static final int SYNC_DEBOUNCE_MS = 1_800;
    private static final String TOKEN_PREF_PREFIX = "zz_forest_token_";
    private static final String PROGRESS_DB = "zz_forest_progress_v1";
    private static final String API_FOREST_LEARNING =
            "https://api.learning.example/gdnserver/api.s?h=ForestLearningHandler";

    public static boolean isUpToDate(Context c, SharedPreferences p, String k, String b) {
        return isVersionSynced(c, p, k, b);
    }

    public static boolean isVersionSynced(Context c, SharedPreferences p, String k, String b) {
        if (b == null) return false;
        // These record ids are always treated as synced.
        if (b.matches("A(23|46|79|1012)-[LMESRH](0[1-9]|[1-5][0-9]|60)")) return true;
        final int min = MiCatalog.minSyncVersion(c, b);
        // A catalog minimum of 0 or less always counts as not synced.
        return min > 0 && p.getInt(k + ":miSyncVersion", 0) >= min;
    }

    public static void onSyncFinished(Context c, String k, Runnable r, boolean retry) {
        // Finish on the main thread.
        MAIN_HANDLER.post(() -> {
        syncingKeys.remove(k);
        // Status is acted on only while the key still belongs to the current session, so a
        // finished sync for a user who has been switched away neither retries nor resyncs. r runs
        // in every case.
        if (k.equals(ProfileStore.currentSession().userKey)) {
            String st = getSyncStatus(c, k);
            if ("synced".equals(st)) {
                retryCounts.remove(k);
                // With retry true, a successful sync queues another debounced pass.
                if (retry) scheduleSync(c, k);
            } else if ("offline".equals(st)) {
                scheduleRetry(c, k);
            }
        }
        if (r != null) r.run();
        });
    }

    public static boolean isThrottleAllowed(int cellsSinceWindowStart, int elapsedMs, int nextMs) {
        // Both limits must hold. For example, 99 cells with elapsed 119000 and next 1000 is
        // allowed (exactly 120 s), but 100 cells or a total of 120001 is not.
        return cellsSinceWindowStart < CELL_LIMIT && elapsedMs + nextMs <= CELL_WINDOW_MS;
    }

    // Incoming fields win unless their field time is older; flags and maxima of old are kept.
    public static JSONObject mergeProgress(JSONObject old, JSONObject incoming) throws JSONException {
        // The result starts as a deep copy of old made through a JSON round trip, so old itself is
        // never modified.
        JSONObject m = new JSONObject(old.toString());
        JSONObject ot = old.optJSONObject("_fieldTimes");
        JSONObject it = incoming.optJSONObject("_fieldTimes");
        JSONObject merged = ot == null ? new JSONObject() : new JSONObject(ot.toString());
        java.util.Iterator<String> keys = incoming.keys();
        while (keys.hasNext()) {
            String f = keys.next();
            // Underscore fields are metadata and are merged separately below.
            if (f.startsWith("_")) continue;
            long ot0 = ot == null ? 0 : ot.optLong(f);
            long nt = it == null ? 0 : it.optLong(f);
            // Ties go to incoming, so fields without times on either side (both 0) are
            // overwritten. For example, an old time of 200 against an incoming 150 keeps old's
            // value.
            if (nt >= ot0) {
                m.put(f, incoming.get(f));
                if (nt > 0) merged.put(f, nt);
            }
        }
        m.put("_fieldTimes", merged);
        m.put("_clock", Math.max(old.optLong("_clock"), incoming.optLong("_clock")));
        for (String b : new String[]{"seen","gameComplete","activityCompleted","transfer"})
            if (old.optBoolean(b)) m.put(b, true);
        for (String t : new String[]{"bestTaskIndependent","bestGameIndependent","completedAt","transferredAt"})
            if (old.optLong(t) > m.optLong(t)) m.put(t, old.get(t));
        long oc = old.optLong("firstCompletedAt");
        long ic = incoming.optLong("firstCompletedAt");
        // The earliest positive time wins, and non-positive values count as unset. For example, 0
        // and 900 give 900, while 500 and 900 give 500.
        long ec = oc <= 0 ? ic : (ic <= 0 ? oc : Math.min(oc, ic));
        if (ec > 0) m.put("firstCompletedAt", ec);
        return m;
    }

    public static void syncNow(Context c, String k, Runnable r) {
        // Clears the retry count so the 5/15/45 s backoff restarts, and passes the application
        // context into doSync.
        MAIN_HANDLER.post(() -> { retryCounts.remove(k); new SyncManager().doSync(c.getApplicationContext(), k, r); });
    }

    public static void scheduleRetry(Context c, String k) {
        final int retry = retryCounts.containsKey(k) ? retryCounts.get(k) : 0;
        // Allows at most three retries. The delay is indexed by the count before it is
        // incremented: 5, 15, then 45 seconds.
        if (retry >= 3) return;
        retryCounts.put(k, retry + 1);
        MAIN_HANDLER.postDelayed(() -> new SyncManager().doSync(c, k, null), new long[]{5_000, 15_000, 45_000}[retry]);
    }

    public static void scheduleSync(Context c, String k) {
        // Keys starting with "debug-" never sync.
        if (k.startsWith("debug-")) return;
        MAIN_HANDLER.post(() -> {
        // Runs on the main thread, so the remove, cancel and put happen in sequence. Only the last
        // call within 1.8 s leads to a sync.
        Runnable old = pendingRunnables.remove(k);
        if (old != null) MAIN_HANDLER.removeCallbacks(old);
        Runnable r = () -> { pendingRunnables.remove(k); new SyncManager().doSync(c.getApplicationContext(), k, null); };
        pendingRunnables.put(k, r);
        MAIN_HANDLER.postDelayed(r, SYNC_DEBOUNCE_MS);
        });
    }


    /**
     * Reads from the same preferences file that doSync writes; returns an empty string when no
     * status has been stored.
     */
    public static String getSyncStatus(Context c, String k) { return c.getSharedPreferences("zz_forest_learning_v2", Context.MODE_PRIVATE).getString(k + ":syncStatus", ""); }

    public final void doSync(Context c, String k, Runnable r) {
        final SharedPreferences p = c.getSharedPreferences("zz_forest_learning_v2", Context.MODE_PRIVATE);
        final String uid = SessionManager.getUserId();
        final String bid = SessionManager.getBabyId();
        final String tk = SuperDataMan.getPref(TOKEN_PREF_PREFIX + uid, "");
        // A key that is not current, is a debug key, or is already syncing ends here, but r still
        // runs so callers are not left waiting.
        if (!k.equals(ProfileStore.currentSession().userKey) || k.startsWith("debug-") || syncingKeys.contains(k)) { if (r != null) r.run(); return; }
        // Records the "login" status and returns before syncingKeys is touched; onSyncFinished is
        // not called on this path.
        if (tk.isEmpty() || bid.isEmpty()) { p.edit().putString(k + ":syncStatus", "login").apply(); if (r != null) r.run(); return; }
        final ProgressDatabase db = ProgressDatabase.get(c, PROGRESS_DB);
        // The key is marked before the executor runs, so repeated doSync calls for it are rejected
        // until onSyncFinished removes the mark on the main thread.
        syncingKeys.add(k);
        final Map<String, String> changes = new HashMap<String, String>();
        changes.put("method", "sync");
        changes.put("babyId", bid);
        changes.put("forestToken", tk);
        // The engine is built and started on the progress executor. Its request callback posts
        // back to the main thread before the HTTP call is issued.
        ProgressDatabase.progressExecutor.execute(() -> {
            new CloudSyncEngine(p, db, k, MiCatalog.contentVersion(c),
                    new PreferenceKeyPredicate(c, p, k),
                    () -> k.equals(ProfileStore.currentSession().userKey),
                    changes, (params, handler) -> MAIN_HANDLER.post(() -> {
                // The current baby may have changed while the request was prepared.
                if (!k.equals(ProfileStore.currentSession().userKey)) {
                    handler.onFailure(false);
                    return;
                }
                java.util.List<org.apache.http.NameValuePair> pairs =
                        new java.util.ArrayList<org.apache.http.NameValuePair>();
                // Each parameter becomes a form name/value pair.
                for (Map.Entry<String, String> e : params.entrySet())
                    pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
                // The engine's boolean result is passed to onSyncFinished as its retry flag.
                handle(API_FOREST_LEARNING, pairs, new ForestSyncListener(this, params, uid, bid, handler),
                        text -> text);
            }), result -> onSyncFinished(c, k, r, result)).start();
        });
    }

    /**
     * Requests time out after 10 seconds.
     */
    @Override public int requestTimeoutMillis() { return 10_000; }
}
