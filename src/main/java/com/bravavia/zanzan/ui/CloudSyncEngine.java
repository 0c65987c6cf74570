/*
 * Runs one sync pass for a single scope, uploading unacknowledged local progress and pulling
 * remote records page by page. start packs local changes into the first request. Each response
 * comes back through SyncResponseGuard and applyPage, which validates the page cursor, writes
 * acknowledgements and remote records, and then either asks for the next page or saves the final
 * cursor. The pagination fields and seenCursors carry state from one page to the next. The
 * finished flag makes sure that complete or markOffline ends the pass at most once.
 */
package com.bravavia.zanzan.ui;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Off-main-thread sync state machine. Requests are built and responses are parsed
 * on progressExecutor, never on the UI thread.
 */
public final class CloudSyncEngine {
    public interface SyncRequester { void send(Map<String, String> params, SyncResponseHandler handler); }

    /**
     * Receives whether any filtered lesson still lacks acknowledgement; complete guarantees it
     * runs at most once per engine.
     */
    public interface SyncCompletion { void onFinished(boolean hasUnackedLesson); }

    public final SharedPreferences prefs;
    public final ProgressDatabase store;

    public final String scope;
    public final String catalog;
    public final Predicate<String> recordFilter;
    public final BooleanSupplier connected;
    public final Map<String, String> extraParams;
    public final SyncRequester transport;
    public final SyncCompletion completion;
    /**
     * Set by the first complete call; after that, late responses and failures are ignored.
     */
    public final AtomicBoolean finished = new AtomicBoolean();
    /**
     * Maps each lesson id to the revision packed into the first request; these are applied as
     * acknowledgements when the first page is accepted.
     */
    public final Map<String, Long> revisions = new HashMap<>();
    /**
     * Holds a cursorKey for every position reached, so a server that answers with an earlier
     * position is rejected instead of looping.
     */
    public final Set<String> seenCursors = new HashSet<>();
    public long sinceVersion;
    /**
     * Stays -1 until the first continuing delta page pins a snapshot; later requests then send the
     * keyset fields, and every later page must report that same snapshot.
     */
    public long snapshotVersion = -1L;
    public long afterVersion;
    public String afterId = "";
    public String afterDevice = "";
    public int pageCount;
    public boolean bootstrapped;

    public CloudSyncEngine(SharedPreferences prefs, ProgressDatabase store, String scope, String catalog,
        Predicate<String> recordFilter, BooleanSupplier connected, Map<String, String> extraParams,
        SyncRequester transport, SyncCompletion completion) {
        this.prefs = prefs;
        this.store = store;
        this.scope = scope;
        this.catalog = catalog;
        this.recordFilter = recordFilter;
        this.connected = connected;
        // Copied so that adding the device id does not change the caller's map.
        this.extraParams = new HashMap<>(extraParams);
        this.transport = transport;
        this.completion = completion;
    }

    /** Kick off the sync on the progress executor. */
    public void start() {
        ProgressDatabase.progressExecutor.execute(() -> {
            try {
                if (!connected.getAsBoolean()) {
                    complete(false);
                    return;
                }
                store.migrateLegacy(prefs, scope);
                String deviceId = prefs.getString("installation", "");
                if (deviceId.isEmpty()) {
                    deviceId = UUID.randomUUID().toString();
                    // commit writes synchronously and reports success; on failure the exception
                    // leads to markOffline, so no request goes out without a stored device id.
                    if (!prefs.edit().putString("installation", deviceId).commit())
                        throw new IllegalStateException("Installation not durable");
                }
                extraParams.put("device", deviceId);
                // A saved cursor is reused only if it was saved for this catalog. Otherwise -1
                // requests everything: a saved catalog "a" with current catalog "b" gives -1.
                long catalogCursor = catalog.equals(prefs.getString(scope + ":deltaCatalog", ""))
                    ? prefs.getLong(scope + ":deltaCursor", -1L) : -1L;
                sinceVersion = afterVersion = catalogCursor;
                // Seeding the starting position means a first page that reports no movement counts
                // as repeated.
                seenCursors.add(cursorKey(catalogCursor, afterId, afterDevice));
                JSONArray changes = new JSONArray();
                // Starts at 2 for the serialized array's brackets; packRecord adds each item's
                // length plus one for its separator.
                int[] bytes = {2};
                store.forEachUnacked(scope, row -> packRecord(this, changes, bytes, row));
                requestPage(changes.toString());
            } catch (Exception e) {
                markOffline(false);
            }
        });
    }

    /**
     * Builds a key such as 42:a1:dev from 42, "a1" and "dev".
     */
    public static String cursorKey(long value, String id, String device) {
        return value + ":" + id + ":" + device;
    }

    /**
     * Returns true for rows the filter skips. Returns false when the throttle refuses an item or
     * when the batch reaches 100 items.
     */
    public static boolean packRecord(CloudSyncEngine engine, JSONArray changes, int[] bytes,
        ProgressDatabase.ProgressRow row) {
        if (!engine.recordFilter.test(row.lesson)) return true;
        try {
            JSONObject item = new JSONObject().put("id", row.lesson)
                .put("revision", row.revision).put("record", new JSONObject(row.record));
            // The counter is advanced only after the throttle accepts the item.
            int add = item.toString().length() + 1;
            if (!SyncManager.isThrottleAllowed(changes.length(), bytes[0], add)) return false;
            changes.put(item);
            bytes[0] += add;
            // Only packed rows are recorded, so only they are acknowledged later.
            engine.revisions.put(row.lesson, row.revision);
            return changes.length() < 100;
        } catch (JSONException e) { throw new IllegalStateException("Invalid local record", e); }
    }

    /**
     * Static bridges that SyncResponseGuard calls from the progress executor.
     */
    public static void deliverPage(CloudSyncEngine engine, JSONObject resp) {
        engine.applyPage(resp);
    }

    public static void deliverFailure(CloudSyncEngine engine, boolean login) {
        engine.markOffline(login);
    }

    public final void applyPage(JSONObject resp) {
        if (finished.get()) return;
        // A lost connection ends the pass quietly, without writing an offline status.
        if (!connected.getAsBoolean()) { complete(false); return; }
        try {
            int code = resp.optInt("code");
            // 401 records "login"; any other non-200 code records "offline".
            if (code != 200) { markOffline(code == 401); return; }
            JSONArray data = resp.getJSONArray("datas");
            // Only protocol 2 responses get cursor checks. Any other response is a single full
            // page, accepted only before a snapshot is pinned.
            boolean delta = resp.optInt("syncProtocol") == 2;
            long nextSince = sinceVersion;
            long nextSnapshot = snapshotVersion;
            long nextAfterVersion = afterVersion;
            String nextAfterId = afterId;
            String nextAfterDevice = afterDevice;
            boolean hasMore = false;
            if (delta) {
                nextSnapshot = readCursor(resp, "snapshot");
                nextSince = readCursor(resp, "from");
                nextAfterVersion = readCursor(resp, "nextVersion");
                nextAfterId = resp.getString("nextId");
                nextAfterDevice = resp.getString("nextDevice");
                if (!(resp.get("hasMore") instanceof Boolean)) throw new JSONException("Invalid continuation");
                hasMore = resp.getBoolean("hasMore");
                // A reset is accepted only on the first page, and only when the local cursor is
                // ahead of the server snapshot and the server restarts from -1. For example, since
                // 50, snapshot 40 and from -1 qualify.
                boolean safeReset = snapshotVersion < 0 && resp.optBoolean("reset") && sinceVersion > nextSnapshot
                    && nextSince == -1L;
                // Each page must hold at most 200 items and echo our since value. Its next
                // position must lie between from and snapshot, and its ids must match the
                // patterns. A continuing page must be non-empty and move past the current
                // position.
                if (data.length() > 200 || nextSnapshot < 0 || nextSince < -1 || (!safeReset && nextSince != sinceVersion)
                    || (snapshotVersion >= 0 && snapshotVersion != nextSnapshot) || nextAfterVersion < nextSince
                    || nextAfterVersion > nextSnapshot || !nextAfterId.matches("[A-Za-z0-9_-]{0,24}")
                    || !nextAfterDevice.matches("[A-Za-z0-9_-]{0,64}") || (hasMore && (data.length() == 0
                    || (nextAfterVersion == afterVersion && nextAfterId.equals(afterId)
                    && nextAfterDevice.equals(afterDevice)))))
                    throw new JSONException("Invalid sync cursor");
                // Rejects a cursor that moves backwards, or a non-empty or continuing page that
                // lands on a position already seen. This guards against a server that cycles.
                if (!safeReset && (nextAfterVersion < afterVersion
                    || ((hasMore || data.length() > 0)
                    && seenCursors.contains(cursorKey(nextAfterVersion, nextAfterId, nextAfterDevice)))))
                    throw new JSONException("Repeated or regressing sync cursor");
                // A reset starts a fresh history, so earlier positions no longer count as repeats.
                if (safeReset) seenCursors.clear();
                seenCursors.add(cursorKey(nextAfterVersion, nextAfterId, nextAfterDevice));
            } else if (snapshotVersion >= 0) {
                throw new JSONException("Protocol changed during pagination");
            }
            // Parse and validate before any ack can persist. One malformed element rejects the page.
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                item.getString("id");
                item.getJSONObject("record");
            }
            SharedPreferences.Editor ackWriter = prefs.edit();
            try {
                // This version is committed before any acknowledgement or remote record is
                // written.
                if (!ackWriter.putInt(scope + ":miSyncVersion", resp.optInt("miVersion", 0)).commit())
                    throw new IllegalStateException("Sync version not durable");
                // Acknowledgements are applied once, on the first accepted page, because only that
                // request carried the local changes.
                if (!bootstrapped) {
                    store.applyAcks(scope, revisions);
                    bootstrapped = true;
                }
                for (int i = 0; i < data.length(); i++) {
                    // Checked per item, so a dropped connection stops further writes; items
                    // already handed to storeRemote are not undone here.
                    if (!connected.getAsBoolean()) { complete(false); return; }
                    JSONObject item = data.getJSONObject(i);
                    String id = item.getString("id");
                    if (recordFilter.test(id))
                        store.storeRemote(scope, id, item.getJSONObject("record"));
                }
                if (!connected.getAsBoolean()) { complete(false); return; }
            } catch (Exception e) {
                markOffline(false);
                return;
            }
            // Cursor fields advance only when another page follows, and the final page leaves them
            // unchanged.
            if (hasMore) {
                sinceVersion = nextSince;
                snapshotVersion = nextSnapshot;
                afterVersion = nextAfterVersion;
                afterId = nextAfterId;
                afterDevice = nextAfterDevice;
                // Later pages send an empty change list because local changes went up with the
                // first request.
                requestPage("[]");
                return;
            }
            SharedPreferences.Editor ack = prefs.edit().putString(scope + ":syncStatus", "synced")
                .putLong(scope + ":syncedAt", System.currentTimeMillis());
            // A non-delta response leaves the saved delta cursor unchanged.
            if (delta) ack.putLong(scope + ":deltaCursor", nextSnapshot).putString(scope + ":deltaCatalog", catalog);
            if (!ack.commit()) throw new IllegalStateException("Cursor not durable");
            complete(store.hasUnackedLesson(scope, recordFilter));
        } catch (Exception e) {
            markOffline(false);
        }
    }

    /**
     * Accepts only whole-number JSON values. Strings and decimals such as 12.5 are rejected.
     */
    public static long readCursor(JSONObject data, String field) throws JSONException {
        Object value = data.get(field);
        if (value instanceof Integer || value instanceof Long) return ((Number) value).longValue();
        throw new JSONException("Invalid numeric cursor");
    }

    public final void complete(boolean hasUnacked) {
        if (finished.compareAndSet(false, true)) completion.onFinished(hasUnacked);
    }

    public final void markOffline(boolean login) {
        // Once the pass has finished, a late failure cannot overwrite the stored status.
        if (finished.get()) return;
        prefs.edit().putString(scope + ":syncStatus", login ? "login" : "offline").apply();
        complete(false);
    }

    public final void requestPage(String changes) throws JSONException {
        if (!connected.getAsBoolean()) { complete(false); return; }
        // Caps one pass at 10,000 requests; the thrown exception ends in markOffline through the
        // caller's catch.
        if (++pageCount > 10_000) throw new JSONException("Sync pagination did not terminate");
        Map<String, String> params = new HashMap<>(extraParams);
        params.put("syncProtocol", "2");
        params.put("since", Long.toString(sinceVersion));
        params.put("changes", changes);
        if (snapshotVersion >= 0) {
            params.put("snapshot", Long.toString(snapshotVersion));
            params.put("afterVersion", Long.toString(afterVersion));
            params.put("afterId", afterId);
            params.put("afterDevice", afterDevice);
        }
        // A new flag for each request, so each request delivers at most one result.
        AtomicBoolean answered = new AtomicBoolean();
        transport.send(params, new SyncResponseGuard(this, answered));
    }

    public interface SyncResponseHandler { void onSuccess(JSONObject response); void onFailure(boolean unauthorized); }
}
