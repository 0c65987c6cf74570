/*
 * Extracts a named game-state object from a JSON record, or an empty object when it is absent or
 * completed and includeCompleted is false.
 */
package com.bravavia.zanzan.ui;

import org.json.JSONObject;

public final class GameStateParser {
    public static JSONObject getIndependentGameState(JSONObject arptInfo, boolean includeCompleted) {
        return getGameState(arptInfo, "independentGameState", includeCompleted);
    }

    public static JSONObject getGameState(JSONObject arptInfo, String key, boolean includeCompleted) {
        JSONObject state = arptInfo.optJSONObject(key);
        // Since && binds tighter than ||, a completed state is dropped only when includeCompleted
        // is false.
        if (state == null || state.optBoolean("completed") && !includeCompleted) {
            return new JSONObject();
        }
        return PlayLabWorkshopView.copyObject(state);
    }
}
