package com.bravavia.zanzan.ui;

import java.util.Collections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Read-only completion statistics across all groups.
 * Counting is based on the local completion model (gameComplete / activityCompleted).
 */
public final class CompletionProgress {
    /** Per-group statistics. */
    public static final class ProgressStats {
        /** Involved lessons (distinct). */
        public final int total;
        /** Completed lessons. */
        public final int completedCount;
        /** Started (not completed) lessons. */
        public final int startedCount;

        public ProgressStats(int total, int completedCount, int startedCount) {
            this.total = total;
            this.completedCount = completedCount;
            this.startedCount = startedCount;
        }

        /** Whether this group has any recorded progress. */
        public boolean hasProgress() {
            return (completedCount + startedCount) > 0;
        }

        /** Completion percentage (0..100), integer, no decimals. */
        public int percentComplete() {
            // An empty group reports 0% instead of dividing by zero.
            if (total == 0) return 0;
            // The long multiply keeps completedCount * 100 from overflowing int. The division
            // truncates, so 7 of 9 gives 700 / 9 = 77, not 78.
            return (int) (((long) completedCount * 100L) / total);
        }
    }

    /** Group key -> stats, in insertion order. */
    public final Map<String, ProgressStats> categoryStats;
    /** Aggregate completed lessons across all groups (overall). */
    public final int completed;
    /** Aggregate started lessons across all groups (overall). */
    public final int started;
    /** Distinct lessons across all groups (overall). */
    public final int total;
    /** Number of groups that have any progress. */
    public final int activeCount;

    public CompletionProgress(Map<String, ProgressStats> categoryStats, ProgressStats overall) {
        // Exposed read-only; iteration keeps the insertion order of the map passed in.
        this.categoryStats = Collections.unmodifiableMap(categoryStats);
        this.completed = overall.completedCount;
        this.started = overall.startedCount;
        this.total = overall.total;
        int active = 0;
        // A group counts as active if it has at least one completed or started lesson.
        for (ProgressStats s : categoryStats.values()) {
            if (s.hasProgress()) active++;
        }
        this.activeCount = active;
    }

    /**
     * Compute stats for a set of ids against a pre-loaded progress map.
     */
    public static ProgressStats computeStats(Set<String> personIds, Map<String, JSONObject> progressById) {
        int completed = 0;
        int started = 0;
        for (String id : personIds) {
            JSONObject p = progressById.get(id);
            // Ids with no progress entry still count toward total, but as neither completed nor
            // started.
            if (p == null) {
                continue;
            }
            // Completion wins over the started signals, so a lesson is never counted twice and
            // completed + started never exceeds total.
            if (p.optBoolean("gameComplete") || p.optBoolean("activityCompleted")) {
                completed++;
            } else if (p.optBoolean("seen") || p.optInt("observation") > 0) {
                started++;
            }
        }
        return new ProgressStats(personIds.size(), completed, started);
    }

    /** Build the aggregate directly from category groups + a pre-loaded progress map. */
    public static CompletionProgress ofGroups(Map<String, List<String>> categoryToIds,
                                              Map<String, JSONObject> progressById) {
        Map<String, ProgressStats> perCat = new LinkedHashMap<>();
        Set<String> all = new LinkedHashSet<>();
        for (Map.Entry<String, List<String>> e : categoryToIds.entrySet()) {
            // Duplicates inside one group are collapsed, and the empty id is dropped so it never
            // counts toward total.
            Set<String> unique = new LinkedHashSet<>(e.getValue());
            unique.remove("");
            // The overall figures use the union, so a lesson shared by two groups counts once. For
            // example, groups of 3 and 2 ids sharing one id give an overall total of 4.
            all.addAll(unique);
            perCat.put(e.getKey(), computeStats(unique, progressById));
        }
        return new CompletionProgress(perCat, computeStats(all, progressById));
    }

    /** Gather the union of lesson ids across all groups and fetch their progress. */
    public static CompletionProgress load(MiCatalog catalog, ForestLearningStore storage, int ageGroupIndex)
            throws JSONException {
        Map<String, List<String>> categoryToIds = new LinkedHashMap<>();
        Set<String> allPersonIds = new LinkedHashSet<>();
        for (JSONObject group : catalog.groups) {
            String groupId = group.optString("id");
            List<String> groupPersonIds = new ArrayList<>();
            // The group is registered before the age check, so every group appears even when its
            // list stays empty.
            categoryToIds.put(groupId, groupPersonIds);
            // An out-of-range age index leaves every group with zero lessons.
            if (ageGroupIndex < 0 || ageGroupIndex >= AgeGroups.ageKeys.length) {
                continue;
            }
            for (JSONObject topic : catalog.childrenOf(groupId)) {
                for (JSONObject p : catalog.lessonsFor(topic.optString("id"), ageGroupIndex)) {
                    String personId = p.optString("id");
                    if (!personId.isEmpty()) {
                        groupPersonIds.add(personId);
                        allPersonIds.add(personId);
                    }
                }
            }
        }
        // Records read here take precedence over the prefs fallback below.
        Map<String, String> cached = storage.records.getProgressRecords(storage.namespace,
                new ArrayList<>(allPersonIds));
        Map<String, JSONObject> progressById = new HashMap<>();
        for (String id : allPersonIds) {
            // A missing prefs entry parses as an empty object, which counts as no progress. A
            // malformed stored value makes load throw JSONException.
            progressById.put(id, new JSONObject(cached.containsKey(id)
                    ? cached.get(id)
                    : storage.prefs.getString(storage.namespace + ":" + id, "{}")));
        }
        return ofGroups(categoryToIds, progressById);
    }
}
