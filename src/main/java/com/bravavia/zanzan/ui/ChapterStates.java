/*
 * Builds a per-step progress list for a course and chooses which step to show, using a catalog, a
 * progress store and an age. buildSteps walks the course's child steps in catalog order, caps each
 * step at 60 lessons and counts the done ones among them. A step becomes available when no earlier
 * step had lessons, when the nearest earlier step with lessons is complete, or when the step is
 * complete itself. The other helpers scan that list by id, by readiness, or backward for a step
 * with lessons.
 */
package com.bravavia.zanzan.ui;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class ChapterStates {
    public static final class StepItem {
        public final JSONObject json;
        public final int count;
        public final int doneCount;
        public final boolean complete;
        public final boolean available;

        public StepItem(JSONObject json, int count, int doneCount, boolean heldUnlock, boolean first) {
            this.json = json;
            this.count = count;
            this.doneCount = doneCount;
            this.complete = count > 0 && doneCount == count;
            // A step with no lessons is never available, while a completed step stays available
            // even if the step before it is incomplete.
            this.available = count > 0 && (first || heldUnlock || complete);
        }
    }

    public static List<StepItem> buildSteps(MiCatalog catalog, ForestLearningStore store, String courseId, int age) {
        List<StepItem> items = new ArrayList<>();
        StepItem blocker = null;
        for (JSONObject step : catalog.childrenOf(courseId)) {
            List<JSONObject> lessons = catalog.lessonsFor(step.optString("id"), age);
            int count = Math.min(60, lessons.size());
            int doneCount = AgeGroups.countDone(store, lessons.subList(0, count));
            boolean heldUnlock = blocker != null && blocker.complete;
            boolean first = blocker == null;
            StepItem item = new StepItem(step, count, doneCount, heldUnlock, first);
            items.add(item);
            // Steps without lessons never become the blocker, so the lock check skips over them to
            // the nearest earlier step that has lessons.
            if (count > 0) blocker = item;
        }
        return items;
    }

    public static int indexOfId(List<StepItem> items, String id) {
        for (int i = 0; i < items.size(); i++) if (id.equals(items.get(i).json.optString("id"))) return i;
        return -1;
    }

    /**
     * Returns the first available incomplete step; if every available step is complete, the last
     * available one; 0 if none is available. For example, [complete, complete, unavailable] gives
     * 1.
     */
    public static int selectedIndex(List<StepItem> items) {
        int selected = 0;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).available) continue;
            selected = i;
            if (!items.get(i).complete) return i;
        }
        return selected;
    }

    public static int previousReady(List<StepItem> items, int startExclusive) {
        for (int k = startExclusive - 1; k >= 0; k--) if (items.get(k).count > 0) return k;
        return -1;
    }
}
