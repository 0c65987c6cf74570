/*
 * Overlays text fields from a JSON patch onto a copy of a base JSON object. The patch is read from
 * config under a key built from the base object's id. An empty, oversized, unparsable or
 * non-version-1 patch returns the base object itself.
 */
package com.bravavia.zanzan.ui;

import com.bravavia.zanzan.data.ConfigDataMan;

import org.json.JSONObject;

public final class ForestLevelMerger {
    public static JSONObject merge(JSONObject base) {
        return mergeJson(base, ConfigDataMan.getInstance()
                .getConfig("forest_level:" + base.optString("id"), ""));
    }

    public static JSONObject mergeJson(JSONObject base, String patchJson) {
        if (patchJson.isEmpty() || patchJson.length() > 20000) return base;
        try {
            JSONObject patch = new JSONObject(patchJson);
            JSONObject merged = new JSONObject(base.toString());
            if (patch.optInt("version") != 1) return base;
            for (String field : new String[]{"title", "goal", "example", "evidence"}) {
                String value = patch.optString(field, "").trim();
                // Blank values and values over 2000 characters are skipped, so the copy keeps the
                // base's own value for that field.
                if (!value.isEmpty() && value.length() <= 2000) merged.put(field, value);
            }
            return merged;
        } catch (Exception error) {
            return base;
        }
    }
}
