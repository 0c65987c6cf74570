/*
 * Reads a bundled JSON catalog of independent lessons once, caches it in a static field and
 * answers lookups by id against it. Each lookup goes through loadLessons and then isAvailable. An
 * entry counts only when it is present and has neither recordings nor review pending, unless the
 * diagnostic flag skips those pending checks.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public final class IndependentLessonCatalog {
    public static JSONObject lessons;
    public static boolean isAvailable(JSONObject item, boolean diagnostic) {
        return item != null && (diagnostic ||
            (!item.optBoolean("recordingsPending") && !item.optBoolean("reviewPending")));
    }
    public static boolean isLessonAvailable(Context context, String id) throws Exception {
        return isAvailable(loadLessons(context).optJSONObject(id), false);
    }
    /**
     * Synchronized so two first callers cannot both parse the asset; once lessons is set, later
     * calls return the cached object without touching the Context. A failed read or a version
     * other than 1 throws and leaves the cache null, so the next call tries again.
     */
    public static synchronized JSONObject loadLessons(Context context) throws Exception {
        if (lessons == null) {
            try (InputStream inputStream = context.getAssets()
                .open("zz_independent_lessons_v1.json");
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] bytes = new byte[4096]; int count;
                while ((count = inputStream.read(bytes)) != -1) output.write(bytes, 0, count);
                JSONObject revision = new JSONObject(output.toString("UTF-8"));
                if (revision.getInt("version") != 1) throw new IllegalStateException("Unsupported independent lesson revision");
                lessons = revision.getJSONObject("lessons");
            }
        }
        return lessons;
    }
    public static JSONObject getIndependentGame(Context context, String mode, String id)
        throws Exception {
        JSONObject item = loadLessons(context).optJSONObject(id);
        if (!isAvailable(item, false)) return null;
        JSONObject lesson = item.getJSONObject("lesson");
        // Only the stored mode is normalized before comparing, so the caller must pass a mode that
        // is already normalized.
        if (!ModeResourcePreloader.normalizeMode(lesson.getString("mode")).equals(mode))
            throw new IllegalArgumentException("Independent game family mismatch");
        // Copies the game through its string form so that adding originalLessonTitle leaves the
        // cached catalog entry untouched.
        return new JSONObject(item.getJSONObject("game").toString())
            .put("originalLessonTitle", lesson.getString("title"));
    }
    public static JSONObject getIndependentLesson(Context context, JSONObject plan) throws Exception {
        JSONObject item = loadLessons(context).optJSONObject(plan.optString("id"));
        // An entry that is missing or pending falls back to the caller's plan unchanged instead of
        // failing.
        if (!isAvailable(item, false)) return plan;
        JSONObject lesson = new JSONObject(item.getJSONObject("lesson").toString());
        for (String key : new String[]{"id","age","ageKey","route","number","primaryAbility"})
            if (!plan.optString(key).equals(lesson.optString(key)))
                throw new IllegalStateException("Independent lesson identity changed");
        // A plan the caller disabled stays disabled in the returned lesson; otherwise the catalog
        // lesson's own enabled value is kept.
        if (!plan.optBoolean("enabled", true)) lesson.put("enabled", false);
        return lesson;
    }
}
