/*
 * Static helpers that reconcile a saved round state with a config whose teaching or round-plan
 * revision has changed. upgradeTeaching edits the state in place, archiving listed keys under
 * previousTeachingEvidence and removing the stale keys when revisions differ; migrateRoundPlan
 * returns a fresh state with only the mapped round, the revision and the old data as evidence;
 * syncRoundState stamps the current revisions and records which rounds had built-in support.
 */
package com.bravavia.zanzan.ui;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StateMerger {
    public static void upgradeTeaching(JSONObject config, JSONObject state, String... stale) {
        // Both sides default to 1, so states and configs without the key count as matching.
        int revision = config.optInt("teachingRevision", 1);
        if (state.optInt("teachingRevision", 1) != revision) {
            JSONObject evidence = new JSONObject();
            String[] evidenceKeys = {
                "round", "teachingRevision", "values", "safe", "seen", "part",
                "participation", "roundPassed", "completed", "heard", "heardA",
                "performed", "turn", "cue", "reply", "agree", "played",
                "stopped", "told", "kept", "hidden", "help"
            };
            for (String key : evidenceKeys) {
                if (!state.has(key)) continue;
                PlayLabWorkshopView.putJson(evidence, key, state.opt(key));
            }
            // Evidence is archived only when the state holds play data, and the stale keys are
            // removed after copying so the archive still contains them; the revision is stamped in
            // every case.
            if (state.has("values") || state.has("seen") || state.has("participation")) {
                PlayLabWorkshopView.putJson(state, "previousTeachingEvidence", evidence);
            }
            for (String key : stale) state.remove(key);
        }
        PlayLabWorkshopView.putJson(state, "teachingRevision", revision);
    }

    public static JSONObject migrateRoundPlan(JSONObject config, JSONObject previous) {
        JSONObject state = PlayLabWorkshopView.copyObject(previous);
        int revision = config.optInt("roundPlanRevision", 0);
        // A config revision of 0 or an already matching state returns the copy unchanged.
        if (revision == 0 || state.optInt("roundPlanRevision", 0) == revision) return state;
        JSONObject evidence = PlayLabWorkshopView.copyObject(state);
        // Prior history and earlier evidence are left out so archives do not nest.
        evidence.remove("history");
        evidence.remove("previousTeachingEvidence");
        int oldRound = state.optInt("round", 0);
        JSONArray map = config.optJSONArray("previousRoundMap");
        int newRound = 0;
        // The round map applies only to a first migration of a non-empty state; oldRound 2 with
        // map [0, 0, 1] lands on round 1, otherwise round 0.
        if (evidence.length() > 0 && state.optInt("roundPlanRevision", 0) == 0
                && map != null && oldRound >= 0 && oldRound < map.length()) {
            newRound = map.optInt(oldRound, 0);
        }
        JSONArray newRounds = config.optJSONArray("rounds");
        // An out-of-range or missing target round falls back to round 0.
        if (newRound < 0 || newRounds == null || newRound >= newRounds.length()) newRound = 0;
        JSONObject migrated = new JSONObject();
        PlayLabWorkshopView.putJson(migrated, "round", newRound);
        PlayLabWorkshopView.putJson(migrated, "roundPlanRevision", revision);
        if (evidence.length() > 0) {
            PlayLabWorkshopView.putJson(migrated, "previousTeachingEvidence", evidence);
        }
        return migrated;
    }

    public static void syncRoundState(JSONObject config, JSONObject state) {
        if (config.has("roundPlanRevision")) {
            PlayLabWorkshopView.putJson(state, "roundPlanRevision", config.optInt("roundPlanRevision"));
        }
        JSONObject round = config.optJSONArray("rounds")
                .optJSONObject(state.optInt("round", 0));
        if (round == null) return;
        PlayLabWorkshopView.putJson(state, "teachingRevision", round.optInt("teachingRevision", 1));
        if (!round.has("builtInSupport")) return;
        JSONArray rounds = state.optJSONArray("builtInSupportRounds");
        if (rounds == null) rounds = new JSONArray();
        int current = state.optInt("round");
        boolean found = false;
        // Adds the current round to builtInSupportRounds only once, so repeated syncs do not
        // duplicate it.
        for (int index = 0; index < rounds.length(); index++) {
            found |= rounds.optInt(index) == current;
        }
        if (!found) rounds.put(current);
        PlayLabWorkshopView.putJson(state, "builtInSupportRounds", rounds);
    }
}
