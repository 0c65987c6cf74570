/*
 * Works out which activity follows a finished one and builds the intent that opens it. find first
 * chooses the path. It then checks that the path's chapter is available on the route ChapterStates
 * builds for the path's group. It returns the next reachable lesson, or, at a chapter's end, the
 * first lesson of the next non-empty chapter via nextAfter.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.json.JSONObject;

/** Identifies an activity within an ability path and finds the one that follows it. */
public final class ActivityReference {
    public final String group;
    public final String id;
    public final String title;
    public final String path;

    /**
     * path must contain a '.', because group is the text before the first one: "a.b" gives group
     * "a", and a path with no dot makes substring throw.
     */
    public ActivityReference(String path, JSONObject activity) {
        this.path = path;
        group = path.substring(0, path.indexOf('.'));
        id = activity.optString("id");
        title = activity.optString("title");
    }

    public static boolean containsId(List<JSONObject> lessons, String id) {
        for (JSONObject lesson : lessons) if (id.equals(lesson.optString("id"))) return true;
        return false;
    }

    public static ActivityReference find(MiCatalog catalog, ForestLearningStore storage,
            String id, int age, String runningPath) {
        // Only ages 0 to 3 pass, and nothing follows an activity whose stored record is not a
        // finished level.
        if (catalog == null || age < 0 || age >= 4
                || !AgeGroups.isLevelDone(storage.getRecord(id))) return null;
        // The running path is used only when it actually lists this id; otherwise the catalog's
        // primary ability for the age is used.
        String path = runningPath != null
                && containsId(catalog.lessonsFor(runningPath, age), id)
                ? runningPath : catalog.primaryAbilityOf(id, age);
        if (path == null || !path.contains(".")) return null;
        String group = path.substring(0, path.indexOf('.'));
        List<ChapterStates.StepItem> route = ChapterStates.buildSteps(
                catalog, storage, group, age);
        int chapterIndex = ChapterStates.indexOfId(route, path);
        if (chapterIndex < 0 || !route.get(chapterIndex).available) return null;
        List<JSONObject> lessons = catalog.lessonsFor(path, age);
        // In both loops the following lesson is returned only if AgeGroups.isReachable allows it,
        // otherwise null; a match on the last index of the loop's range goes to nextAfter instead.
        int bounded = Math.min(60, lessons.size());
        for (int i = 0; i < bounded; i++) {
            if (id.equals(lessons.get(i).optString("id"))) {
                return i + 1 < bounded
                        ? (AgeGroups.isReachable(storage, lessons, i + 1)
                                ? new ActivityReference(path, lessons.get(i + 1)) : null)
                        : nextAfter(catalog, route, chapterIndex, age);
            }
        }
        for (int i = bounded; i < lessons.size(); i++) {
            if (id.equals(lessons.get(i).optString("id"))) {
                return i + 1 < lessons.size()
                        ? (AgeGroups.isReachable(storage, lessons, i + 1)
                                ? new ActivityReference(path, lessons.get(i + 1)) : null)
                        : nextAfter(catalog, route, chapterIndex, age);
            }
        }
        return null;
    }

    /** First lesson of the next non-empty chapter, or null when that chapter is not available. */
    public static ActivityReference nextAfter(MiCatalog catalog,
            List<ChapterStates.StepItem> route, int chapterIndex, int age) {
        // The first non-empty chapter decides the result: if it is not available the answer is
        // null rather than looking further along the route.
        for (int i = chapterIndex + 1; i < route.size(); i++) {
            ChapterStates.StepItem state = route.get(i);
            if (state.count == 0) continue;
            if (!state.available) return null;
            String path = state.json.optString("id");
            List<JSONObject> lessons = catalog.lessonsFor(path, age);
            return lessons.isEmpty() ? null : new ActivityReference(path, lessons.get(0));
        }
        return null;
    }

    public Intent buildIntent(Context context, MiCatalog catalog, int age) {
        // Ids in the catalog's lessons map open the MI lesson screen; others open the quest screen
        // for their legacy ability, carrying this path as the "mi_ability" extra.
        if (catalog.lessons.containsKey(id)) {
            return ZzForestMiActivity.createIntent(context, group, path, id);
        }
        return ZzForestDomainActivity.questIntent(context,
                    catalog.legacyAbilityOf(id, age), id)
                .putExtra("mi_ability", path);
    }
}
