/*
 * Keeps API response bodies as strings under caller-chosen keys, in one named preference file
 * obtained through SecureStorage. Each method returns null or does nothing when the context or key
 * is null.
 */
package com.bravavia.zanzan.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormevex.base.storage.SecureStorage;

public class ApiCacheStore {
    public static final String PREFS_NAME = "cg_api_cache";

    public static String getCached(Context context, String key) {
        if (context == null || key == null) return null;
        // Returns null both for a missing entry and for null inputs, so callers can't tell the two
        // cases apart.
        return getPrefs(context).getString(key, null);
    }

    public static void putCached(Context context, String key, String body) {
        if (context == null || key == null) return;
        // apply() writes in the background, so the caller never learns whether the write reached
        // storage.
        getPrefs(context).edit().putString(key, body).apply();
    }

    public static void removeCached(Context context, String key) {
        if (context == null || key == null) return;
        getPrefs(context).edit().remove(key).apply();
    }

    public static SharedPreferences getPrefs(Context context) {
        return SecureStorage.preferences(context, PREFS_NAME);
    }
}
