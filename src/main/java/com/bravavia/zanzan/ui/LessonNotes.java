/*
 * Loads a bundled JSON table of lesson notes keyed by lesson id and caches it in a static field on
 * first use. mergeLessonFields then overlays a matching note's fields onto a copy of a lesson.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;

import java.util.Iterator;

import org.json.JSONObject;

public final class LessonNotes {
  public static JSONObject lessonCache;

  // Overlays the note's fields onto the lesson when id, mode, family and gameId all match.
  public static JSONObject mergeLessonFields(Context context, JSONObject lesson) throws Exception {
    JSONObject note = loadLessons(context).optJSONObject(lesson.optString("id"));
    if (note == null) return lesson;
    for (String key : new String[] {"mode", "family", "gameId"}) {
      if (!lesson.optString(key).equals(note.optString(key))) return lesson;
    }
    // The string round-trip produces a new object, so the caller's lesson is left unchanged; a
    // note field with the same name as a lesson key replaces it.
    JSONObject merged = new JSONObject(lesson.toString());
    // A matching note without a "fields" object makes getJSONObject throw.
    JSONObject fields = note.getJSONObject("fields");
    Iterator<String> names = fields.keys();
    while (names.hasNext()) {
      String name = names.next();
      merged.put(name, fields.get(name));
    }
    return merged;
  }

  /**
   * Synchronized so the null check and the load happen once even when threads race; if loading
   * throws, the cache stays null and the next call tries again.
   */
  public static synchronized JSONObject loadLessons(Context context) throws Exception {
    if (lessonCache == null) {
      lessonCache = BundledJsonParser.loadFromAssets(context, "zz_scene_lesson_notes_v36.json")
          .getJSONObject("lessons");
    }
    return lessonCache;
  }
}
