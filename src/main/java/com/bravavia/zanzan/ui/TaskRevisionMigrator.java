/*
 * Treats a missing teachingRevision or taskTeachingRevision as 1 and edits state in place. The
 * task fields are removed only on a mismatch, and the content's revision is written on every call,
 * so a repeated call with the same content changes nothing further.
 */
package com.bravavia.zanzan.ui;

import org.json.JSONObject;

/*
 * Moves task progress into "previousTaskTeachingEvidence" when the content's
 * teaching revision differs from the one the state was recorded under.
 */
public final class TaskRevisionMigrator {
    public static final String[] taskFieldNames = {"tasksInProgress", "taskIndex", "taskIndependent", "taskState", "taskCount", "bestTaskIndependent"};

    public static void migrateTaskTeaching(JSONObject content, JSONObject state) {
        int revision = content.optInt("teachingRevision", 1);
        if (state.optInt("taskTeachingRevision", 1) != revision) {
            JSONObject evidence = new JSONObject();
            boolean has = false;
            for (String field : taskFieldNames) {
                if (state.has(field)) { PlayLabWorkshopView.putJson(evidence, field, state.opt(field)); has = true; }
            }
            // Evidence is written only if some task field existed, so a state with none keeps any
            // earlier previousTaskTeachingEvidence unchanged.
            if (has) {
                PlayLabWorkshopView.putJson(evidence, "teachingRevision", state.optInt("taskTeachingRevision", 1));
                // optLong yields 0 when completedAt is absent.
                PlayLabWorkshopView.putJson(evidence, "completedAt", state.optLong("completedAt"));
                PlayLabWorkshopView.putJson(state, "previousTaskTeachingEvidence", evidence);
            }
            for (String field : taskFieldNames) state.remove(field);
        }
        // Runs on both paths, so state always ends up tagged with the content's revision.
        PlayLabWorkshopView.putJson(state, "taskTeachingRevision", revision);
    }
}
