/*
 * Looks up one forest-game lesson as JSON after checking the domain and lesson id, preferring
 * IndependentLessonCatalog and otherwise reading a bundled asset file. Parsed asset files stay in
 * a two-entry LRU cache, and each bundled lesson is returned as a fresh copy.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.util.LruCache;

import org.json.JSONObject;

public final class AssetLoader {
    public static final LruCache<String, JSONObject> lessonCache = new LruCache<>(2);

    /** Returns an authored replacement or the lesson from the bundled forest-game assets. */
    public static synchronized JSONObject loadForestGame(Context context, String domain, String lessonId)
        throws Exception {
        // Accepts an MI form with an optional two-digit suffix, or an A form ending in 01 to 60;
        // any other id, including null, is rejected.
        if (!domain.matches("[a-z]+") || lessonId == null || !lessonId.matches(
            "(MI-[A-Z][0-9]{2}-(23|46|79|1012)(-[0-9]{2})?|A(23|46|79|1012)-[LMESRH](0[1-9]|[1-5][0-9]|60))"
            )
        ) throw new IllegalArgumentException(
            "Invalid forest game identity");
        JSONObject independent = com.bravavia.zanzan.ui.IndependentLessonCatalog
            .getIndependentGame(context, domain, lessonId);
        if (independent != null) return independent;
        // Only suffixed MI ids have bundled data: MI-A01-23-05 in domain x reads
        // forest-games/x/MI-A01-23.json and its MI-A01-23-05 entry.
        if (!lessonId.matches("MI-[A-Z][0-9]{2}-(23|46|79|1012)-[0-9]{2}")) {
            throw new IllegalArgumentException(
                "Original lesson requires an authored in-app replacement");
        }
        String asset = "forest-games/" + domain + "/" + lessonId.substring(0,
            lessonId.lastIndexOf('-')) + ".json";
        JSONObject root = lessonCache.get(asset);
        if (root == null) {
            root = BundledJsonParser.loadFromAssets(context, asset);
            lessonCache.put(asset, root);
        }
        // Re-parsing the entry's text keeps caller edits out of the cached root, and a missing
        // entry throws JSONException.
        return new JSONObject(root.getJSONObject(lessonId).toString());
    }
}
