/*
 * Checks and prepares cooperation game states, including twelve-entry states for levels with the
 * roleReassign275 flag. A ten-entry state is a standard state. A twelve-entry state adds a phase
 * (0, 1 or 2) at entry 10 and a bit mask of frozen tasks at entry 11. isReassignDue reports when
 * the first changeAfter tasks are done before phase 2. withDefaults moves a state into phase 1,
 * and resolveStep hands unfrozen tasks to the other actor in phase 2.
 */
package com.bravavia.zanzan.ui;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReassignRules {
    public static boolean isValidState(JSONObject level, JSONArray state) {
        if (state == null)
            return false;
        // Ten entries are a standard state, checked entirely by CooperationState.
        if (state.length() == 10)
            return CooperationState.isValidStandardState(level, state);
        if (state.length() != 12)
            return false;
        // Phase and frozen mask must be whole numbers: 2.0 passes and 2.5 fails.
        for (int index = 10; index < 12; index++)
            if (!(state.opt(index) instanceof Number)
                    || ((Number) state.opt(index)).doubleValue() != state.optInt(index))
                return false;
        int phase = state.optInt(10);
        int frozen = state.optInt(11);
        int done = state.optInt(2);
        // afterMask has the low changeAfter bits set; for example, changeAfter 3 gives 0b111 = 7.
        int afterMask = (1 << level.optInt("changeAfter")) - 1;
        // Frozen tasks must be done. Phase 0 has nothing frozen, no done task beyond the first
        // changeAfter, and zero at entries 4 and 5. Phases 1 and 2 freeze the first changeAfter
        // tasks and set entry 4 to 1. Phase 1 needs done equal to frozen, and phase 2 needs entry
        // 5 at 1 and entry 9 at 0 or 1.
        if (phase < 0 || phase > 2 || frozen < 0 || (frozen & ~done) != 0
                || (phase == 0 && (frozen != 0 || (done & ~afterMask) != 0 || state.optInt(4) != 0
                || state.optInt(5) != 0))
                || (phase > 0 && ((frozen & afterMask) != afterMask || state.optInt(4) != 1))
                || (phase == 1 && done != frozen)
                || (phase == 2 && (state.optInt(5) != 1 || state.optInt(9) < 0
                || state.optInt(9) > 1)))
            return false;
        // The first ten entries are copied so the standard check sees a plain state: entry 9
        // becomes 0 in phase 1 when entry 5 is 1, and entry 6 becomes -1 so the active task is
        // judged here instead.
        JSONArray base = new JSONArray();
        for (int index = 0; index < 10; index++)
            base.put(state.opt(index));
        if (!(state.opt(9) instanceof Number) || ((Number) state.opt(9)).doubleValue() != state.optInt(9)
                || state.optInt(9) < -1 || state.optInt(9) > 2)
            return false;
        if (phase == 1 && state.optInt(5) == 1)
            EarlySortView.putValue(base, 9, 0);
        int active = state.optInt(6);
        if (!(state.opt(6) instanceof Number) || ((Number) state.opt(6)).doubleValue() != active)
            return false;
        EarlySortView.putValue(base, 6, -1);
        if (!CooperationState.isValidStandardState(level, base))
            return false;
        // An active task must be in range and not done, with entry 0 non-negative and no
        // reassignment due; it must also resolve to actor 0, have every required task done, and
        // entry 1 must have bit 0 set. -1 means no active task, and any other negative fails.
        if (active >= 0) {
            if (active >= CooperationState.getTaskCount(level) || state.optInt(0) < 0
                    || isReassignDue(level, state) || ((1 << active) & done) != 0
                    || resolveStep(level, active, state) != 0)
                return false;
            int requiredMask = level.optJSONArray("tasks").optJSONObject(active).optInt("requires");
            if ((done & requiredMask) != requiredMask || (state.optInt(1) & 1) == 0)
                return false;
        } else if (active != -1)
            return false;
        // A nonzero entry 8 is only allowed in phase 2.
        return state.optInt(8) == 0 || phase == 2;
    }

    /**
     * Returns a copy: unchanged if already in phase 1, otherwise moved to phase 1 with the current
     * done mask frozen and entries 6, 9 and 8 reset to -1, -1 and 0.
     */
    public static JSONArray withDefaults(JSONObject level, JSONArray state) {
        JSONArray copy = PlayLabWorkshopView.copyArray(state);
        if (isFirstPhase(level, copy))
            return copy;
        EarlySortView.putValue(copy, 10, 1);
        EarlySortView.putValue(copy, 11, state.optInt(2));
        EarlySortView.putValue(copy, 6, -1);
        EarlySortView.putValue(copy, 9, -1);
        EarlySortView.putValue(copy, 8, 0);
        return copy;
    }

    public static boolean hasRoleReassign(JSONObject level) {
        return level.optBoolean("roleReassign275");
    }

    public static boolean isFirstPhase(JSONObject level, JSONArray state) {
        return hasRoleReassign(level) && state.length() == 12 && state.optInt(10) == 1;
    }

    /**
     * A ten-entry state with every task done is never due.
     */
    public static boolean isReassignDue(JSONObject level, JSONArray state) {
        if (!hasRoleReassign(level))
            return false;
        if (state.length() == 10 && state.optInt(2) == CooperationState.fullMask(level))
            return false;
        int frozenMask = (1 << level.optInt("changeAfter")) - 1;
        return (state.optInt(2) & frozenMask) == frozenMask && state.optInt(10) != 2;
    }

    /**
     * In phase 2 an unfrozen task goes to the other actor, computed as 1 - actor; otherwise the
     * plan's actor stands.
     */
    public static int resolveStep(JSONObject level, int index, JSONArray state) {
        int actor = CooperationState.getPlanActor(level, index, state.optInt(0));
        if (hasRoleReassign(level) && state.length() == 12 && state.optInt(10) == 2
                && (state.optInt(11) & (1 << index)) == 0)
            return 1 - actor;
        return actor;
    }
}
