/*
 * Holds one StatisticsManager and forwards uploads and records to it. Until init succeeds,
 * checkAndUpload, forceUpload and doStatistics do nothing. doStatistics builds one JSON object
 * string from a name, resource id and extras and pushes it.
 */
package com.tormevex.stat;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.Map;

/**
 * Entry point of the stats log: each record is one JSON line stored by the StatisticsManager and
 * uploaded in batches. Without a working store (its native database library missing) nothing is
 * recorded.
 */
public final class Stats {
    private static StatisticsManager manager;

    private Stats() {
    }

    public static synchronized void init(Context context) {
        // Repeat calls keep the first manager; a failed attempt leaves it null, so init may run
        // again.
        if (manager != null) {
            return;
        }
        try {
            manager = new StatisticsManager(context, StatApplication.mAppKey);
        } catch (Throwable t) {
            Log.w("Stats", "stats store unavailable", t);
        }
    }

    public static void checkAndUpload() {
        if (manager != null) {
            manager.checkAndUpload();
        }
    }

    public static void forceUpload() {
        if (manager != null) {
            manager.forceUpload();
        }
    }

    public static void doStatistics(String contentName, String pageResId, Map<String, Object> extras) {
        if (manager == null) {
            return;
        }
        try {
            JSONObject log = new JSONObject();
            if (extras != null) {
                for (Map.Entry<String, Object> e : extras.entrySet()) {
                    // Each non-null extra is stored as its String.valueOf text; a null value stays
                    // as JSON null.
                    log.put(e.getKey(), e.getValue() == null ? JSONObject.NULL : String.valueOf(e.getValue()));
                }
            }
            // Put after the extras, so these replace same-named extras; a null name or resId
            // removes the key, as org.json put does with null.
            log.put("name", contentName);
            log.put("resId", pageResId);
            log.put("time", System.currentTimeMillis());
            manager.push(log.toString());
        } catch (Exception e) {
            Log.w("Stats", "bad stats record", e);
        }
    }
}
