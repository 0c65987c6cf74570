/*
 * Keeps track, inside a mutable game state JSON object, of which page of a visual scene is
 * showing, plus a per-step history of those pages. A "scenePage" entry holds round, kind, page and
 * detail, and counts only while its round and kind match the state and config. "scenePageHistory"
 * holds [page, detail] pairs tagged by "scenePageHistoryRound" and is discarded when that round
 * differs. computeScenePage derives a default page from the state's "values" array and clamps any
 * saved page to what those values allow; the record, restore and filter methods keep the history
 * in step with undo snapshots. These methods do nothing, or clear their entries, when
 * usesVisualLayout is false.
 */
package com.bravavia.zanzan.ui;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProgressStore {
    /**
     * A scene with no round reads -1 while the state's round defaults to 0, so such a scene never
     * matches.
     */
    public static boolean sameScene(JSONObject scene, JSONObject config, JSONObject state) {
        return scene != null && scene.optInt("round", -1) == state.optInt("round") && scene
                .optString("kind").equals(config.optString("kind"));
    }

    public static void syncScenePage(JSONObject config, JSONObject state) {
        // Drops a saved page from another round or kind, and drops any saved page once the layout
        // is not visual.
        if (!usesVisualLayout(config) || !sameScene(state.optJSONObject("scenePage"), config,
                state)) {
            state.remove("scenePage");
        }
        if (!usesVisualLayout(config)
                || state.optInt("scenePageHistoryRound", -1) != state.optInt("round")) {
            state.remove("scenePageHistory");
            state.remove("scenePageHistoryRound");
        }
        // A surviving page is recomputed and rewritten so that it is clamped to the current
        // values.
        if (state.has("scenePage")) {
            int[] page = computeScenePage(config, state);
            putScenePage(config, state, page[0], page[1]);
        }
    }
    public static void filterScenePageHistory(JSONObject config, JSONObject state, JSONArray snapshots) {
        JSONArray history = state.optJSONArray("scenePageHistory");
        if (history == null) {
            return;
        }
        if (!usesVisualLayout(config)
                || state.optInt("scenePageHistoryRound", -1) != state.optInt("round")) {
            state.remove("scenePageHistory");
            state.remove("scenePageHistoryRound");
            return;
        }
        JSONArray retained = new JSONArray();
        int snapshotCount = snapshots == null ? 0 : snapshots.length();
        // Only the last 50 snapshots are considered.
        int firstRetained = Math.max(0, snapshotCount - 50);
        // Each kept entry is the history item at the same index as a snapshot valid for the
        // config's kind, so the rebuilt array leaves out entries for invalid snapshots.
        for (int index = firstRetained; index < snapshotCount; index++) {
            JSONArray values = snapshots.optJSONArray(index);
            if (GameScreen.isValidForKind(config, values)) {
                retained.put(history.opt(index));
            }
        }
        try {
            state.put("scenePageHistory", retained);
        } catch (JSONException error) {
            // JSONException is checked, so it is rethrown unchecked and callers need no handling.
            throw new IllegalStateException(error);
        }
    }

    public static int resolveScenePage(JSONObject config, JSONArray values, int page) {
        // Only pages 0, 1, 3 and 4 exist here, so 2 or 5 fall back to 0; pages 0 and 4 need no
        // further checks.
        if (page != 0 && page != 1 && page != 3 && page != 4) {
            return 0;
        }
        if (page == 0 || page == 4) {
            return page;
        }
        if (SchedulePlan.isPackingConfig(config)) {
            // For packing configs, a zero first value forces page 0. Page 3 also needs the first
            // value to equal the required count and the second value to equal the first; otherwise
            // it drops to 1.
            if (values.optInt(0) == 0) {
                return 0;
            }
            if (page == 3 && (values.optInt(0) != SchedulePlan
                    .requiredCount(config, values)
                    || values.optInt(1) != values.optInt(0))) {
                return 1;
            }
            return page;
        }
        // For other configs the plan must be feasible, with the change flag applied only when
        // config allows change and values[5] is 1. Page 3 then also needs values[3] to reach the
        // placed count.
        if (!SchedulePlan.isFeasiblePlan(config, values,
                config.optBoolean("change")
                        && values.optInt(5) == 1)) {
            return 0;
        }
        return page == 3 && values.optInt(3) < SchedulePlan
                .countPlaced(values) ? 1 : page;
    }

    public static void putScenePage(JSONObject config, JSONObject state, int page, int summary) {
        try {
            state.put("scenePage", new JSONObject()
                    .put("round", state.optInt("round"))
                    .put("kind", config.optString("kind"))
                    .put("page", page)
                    .put("detail", summary));
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Returns {page, detail}. The saved page and detail are used only when sameScene holds;
     * otherwise the mode's default page and a detail of 0 are used. Either is then clamped
     * according to which visual mode the config enables.
     */
    public static int[] computeScenePage(JSONObject config, JSONObject state) {
        JSONArray values = state.optJSONArray("values");
        if (values == null || !usesVisualLayout(config)) {
            return new int[] {0, 0};
        }
        int defaultPage;
        if (config.optBoolean("visualBudget272")) {
            // Budget mode opens on page 3 when values[8] is present and non-negative, and on page
            // 0 otherwise.
            defaultPage = values.optInt(8, -1) >= 0 ? 3 : 0;
        } else if (config.optBoolean("visualPlanning273")) {
            // Planning mode reads its validity flag at index 5 for packing configs and at index 8
            // otherwise.
            int validity = values.optInt(SchedulePlan.isPackingConfig(config) ? 5 : 8);
            defaultPage = validity == 1 ? 3 : 0;
        } else if (values.optInt(6) == 1) {
            defaultPage = 5;
        } else if (values.optInt(1) != 0) {
            // Steps through the values: values[1] of 1 gives page 1; otherwise a negative
            // values[3] gives 2, a negative values[4] gives 3, and anything else gives 4.
            defaultPage = values.optInt(1) == 1 ? 1
                    : values.optInt(3) < 0 ? 2
                            : values.optInt(4) < 0 ? 3 : 4;
        } else {
            defaultPage = 0;
        }
        JSONObject snapshot = state.optJSONObject("scenePage");
        int page = sameScene(snapshot, config, state) ? snapshot.optInt("page", defaultPage)
                : defaultPage;
        int detail = sameScene(snapshot, config, state) ? snapshot.optInt("detail") : 0;
        int maximum;
        if (config.optBoolean("visualBudget272")) {
            boolean basketMode = BudgetBoardLayout.isBasketMode(config);
            boolean planningInput = values.optInt(1) == 7
                    && (basketMode || values.optInt(2) == 7);
            detail = Math.max(0, Math.min(2, detail));
            page = page < 0 || page > 4 ? defaultPage : page;
            // Page 4 needs bit number detail of values[1] to be set: with values[1] = 5 (binary
            // 101) and detail 1, 5 & 2 is 0, so the page falls to 0.
            if (page == 4 && (values.optInt(1) & 1 << detail) == 0) {
                page = 0;
            }
            // Pages 1 to 3 need planning input, which means values[1] == 7 together with basket
            // mode or values[2] == 7.
            if (page >= 1 && page <= 3 && !planningInput) {
                page = 0;
            }
            // Page 2 exists only in basket mode. Page 3 needs values[2] == 1 in basket mode, or a
            // non-negative values[0] otherwise, and steps back to 2 or 1 when it fails.
            if (page == 2 && !basketMode) {
                page = 1;
            }
            if (page == 3 && (basketMode ? values.optInt(2) != 1
                    : values.optInt(0) < 0)) {
                page = basketMode ? 2 : 1;
            }
        } else if (config.optBoolean("visualPlanning273")) {
            detail = resolveScenePage(config, values, detail);
            // A detail of 4 passes resolveScenePage but is mapped to 0 here.
            if (detail == 4) {
                detail = 0;
            }
            page = resolveScenePage(config, values, page);
        } else {
            // The ceiling follows the same ladder as the default page, except that values[1] == 0
            // allows only page 0. For example, values[1] = 2, values[3] = 3 and values[4] = -1
            // give a maximum of 3, so a saved page 4 becomes 3.
            maximum = values.optInt(6) != 1
                    ? values.optInt(1) == 0 ? 0
                            : values.optInt(1) == 1 ? 1
                                    : values.optInt(3) < 0 ? 2
                                            : values.optInt(4) < 0 ? 3 : 4
                    : 5;
            page = Math.max(0, Math.min(maximum, page));
        }
        return new int[] {page, detail};
    }

    /**
     * Rebuilds the history from index round up to start - 1 of the current history, using
     * JSONObject.NULL placeholders when the stored history belongs to another round, then appends
     * the current [page, detail]. With round 0 and start 3, entries 0 to 2 are kept and the new
     * pair becomes entry 3.
     */
    public static void recordScenePageHistory(JSONObject config, JSONObject state, int start, int round) {
        if (!usesVisualLayout(config)) {
            return;
        }
        JSONArray source =
                state.optInt("scenePageHistoryRound", -1) == state.optInt("round")
                        ? state.optJSONArray("scenePageHistory") : null;
        JSONArray preserved = new JSONArray();
        for (int index = round; index < start; index++) {
            preserved.put(source == null ? JSONObject.NULL : source.opt(index));
        }
        int[] page = computeScenePage(config, state);
        preserved.put(new JSONArray().put(page[0]).put(page[1]));
        try {
            state.put("scenePageHistory", preserved);
            // Stamping the round lets later calls tell whether this history is still current.
            state.put("scenePageHistoryRound", state.optInt("round"));
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * True for budget or drying layouts, and for planning unless the planning370 or packing371
     * flag is also set.
     */
    public static boolean usesVisualLayout(JSONObject config) {
        return config.optBoolean("visualBudget272")
                || config.optBoolean("visualDrying352")
                || ((config.optBoolean("visualPlanning273")
                        && !config.optBoolean("visualPlanning370"))
                                && !config.optBoolean("visualPacking371"));
    }

    /**
     * Reinstates the [page, detail] pair at index, or clears the page when there is none, then
     * cuts the history down to the entries before index. With five entries and index 2, entry 2
     * becomes the page and entries 0 and 1 remain.
     */
    public static void restoreScenePageHistory(JSONObject config, JSONObject state, int index) {
        if (!usesVisualLayout(config)) {
            return;
        }
        JSONArray history =
                state.optInt("scenePageHistoryRound", -1) == state.optInt("round")
                        ? state.optJSONArray("scenePageHistory") : null;
        JSONArray page = history == null ? null : history.optJSONArray(index);
        if (page == null) {
            state.remove("scenePage");
        } else {
            putScenePage(config, state, page.optInt(0), page.optInt(1));
        }
        // History from another round is left untouched here; syncScenePage or
        // filterScenePageHistory clears it.
        if (history == null) {
            return;
        }
        JSONArray restored = new JSONArray();
        for (int stored = 0; stored < index; stored++) {
            restored.put(history.opt(stored));
        }
        try {
            state.put("scenePageHistory", restored);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

}
