/*
 * Reads and merges per-lesson progress JSON for one namespace. ProgressDatabase rows are used
 * where they exist, otherwise legacy SharedPreferences values. prefetch fills a string cache that
 * is valid only while cacheEpoch equals the database's version counter. Reads, prefetch and merges
 * all synchronize on the class, so the lock is shared across instances. mergeRecord stamps changed
 * fields with a clock that never moves backwards, then writes the record and schedules a sync.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ForestLearningStore {
    public final SharedPreferences prefs;
    public final ProgressDatabase records;
    public final String namespace;
    public final Context appContext;
    public final Map<String, String> cache = new HashMap<>();
    public long cacheEpoch = -1;

    public ForestLearningStore(Context context, String namespace) {
        this(context, namespace, "zz_forest_learning_v2", "zz_forest_progress_v1");}

    public ForestLearningStore(Context context, String namespace, String legacyName, String databaseName) {
        this.namespace = namespace;
        appContext = context.getApplicationContext();
        prefs = context.getSharedPreferences(legacyName, Context.MODE_PRIVATE);
        records = ProgressDatabase.get(context, databaseName);
        // Runs asynchronously, so reads made before it finishes fall back to the preference values
        // in load.
        records.migrateLegacyAsync(prefs, namespace);
    }

    public int getInt(String field, int fallback) { return prefs.getInt(key(field), fallback); }

    /**
     * Only prefetch fills the cache. A hit returns a fresh object parsed from the cached string,
     * and any failure yields an empty object.
     */
    public JSONObject getRecord(String lesson) {
        try {
            synchronized (ForestLearningStore.class) {
                if (cacheEpoch == records.version.get() && cache.containsKey(lesson))
                    return new JSONObject(cache.get(lesson));
                return load(lesson);
            }
        } catch (Exception e) { return new JSONObject(); }
    }

    public final JSONObject load(String lesson) throws JSONException {
        ProgressDatabase.ProgressRow row = records.getProgress(namespace, lesson);
        return new JSONObject(row == null ? prefs.getString(key(lesson), "{}") : row.record);
    }

    public boolean hasProgress(String lesson) {
        JSONObject record = getRecord(lesson);
        // A lesson counts as having progress if it was seen, has a positive observation count or
        // has a finished game.
        return record.optBoolean("seen") || record.optInt("observation") > 0
            || record.optBoolean("gameComplete");
    }

    public void prefetch(List<JSONObject> lessons) {
        synchronized (ForestLearningStore.class) {
            // The cache is cleared when the database version has changed or the cache holds more
            // than 1024 entries.
            if (cacheEpoch != records.version.get() || cache.size() > 1024) {
                cache.clear();
                cacheEpoch = records.version.get();
            }
            List<String> missing = new ArrayList<>();
            for (JSONObject item : lessons) {
                String id = item.optString("id");
                if (!cache.containsKey(id)) missing.add(id);
            }
            if (missing.isEmpty()) return;
            try {
                // One batch read, falling back to the legacy preference value for rows not yet stored.
                Map<String, String> rows = records.getProgressRecords(namespace, missing);
                for (String id : missing) cache.put(id, rows.containsKey(id) ? rows.get(id)
                    : prefs.getString(key(id), "{}"));
            } catch (SQLException e) { cache.clear(); }
        }
    }

    public void saveProgress(int age, int route, int level) {
        prefs.edit().putInt(key("age"), age).putInt(key("route"), route)
            .putInt(key("level"), level).apply();
    }

    /**
     * Keys are namespaced: "kids" and "age" give kids:age.
     */
    public final String key(String field) { return namespace + ":" + field; }

    public boolean mergeRecord(String lesson, JSONObject record) {
        boolean ok;
        synchronized (ForestLearningStore.class) {
            try {
                JSONObject current = load(lesson);
                JSONObject stamps = current.optJSONObject("_fieldTimes");
                if (stamps == null) stamps = new JSONObject();
                long now = System.currentTimeMillis();
                long localClock = current.optLong("_clock");
                // Keeps the clock increasing even if the wall clock goes back: with now 1000 and a
                // stored clock of 1500, the result is 1501.
                long clock = Math.max(now, localClock + 1);
                Iterator<String> keys = record.keys();
                while (keys.hasNext()) {
                    String field = keys.next();
                    // Bookkeeping fields are never stamped.
                    if (field.startsWith("_")) continue;
                    // A field is stamped only when its string form differs from the stored one;
                    // unchanged fields keep their earlier times.
                    if (!String.valueOf(record.opt(field)).equals(String.valueOf(current.opt(field)))) stamps.put(field, clock);
                }
                // The caller's record object is changed in place.
                record.put("_fieldTimes", stamps);
                record.put("_clock", clock);
            } catch (JSONException | SQLException e) { return false; }
            try {
                // Passes the lesson's revision from preferences, or 0 if none is stored.
                records.recordProgress(namespace, lesson, record.toString(), prefs.getLong(key(lesson) + ":revision", 0));
                ok = true;
            } catch (SQLException e) {
                ok = false;
            }
        }
        // Scheduled only after a successful write, and outside the lock.
        if (ok) SyncManager.scheduleSync(appContext, namespace);
        return ok;
    }
}
