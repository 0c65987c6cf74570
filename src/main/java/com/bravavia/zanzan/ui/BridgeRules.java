package com.bravavia.zanzan.ui;

import org.json.JSONArray;
import org.json.JSONObject;

/** Rules of the bridge building boards. */
public final class BridgeRules {
    /**
     * A layout is valid when every placed piece (start cell >= 0, row * width + column) lies inside
     * the board, overlaps no other piece, and stands on the ground (row 0) or on a piece below it.
     */
    public static boolean isValidPlacement(JSONObject config, JSONArray values) {
        int cols = config.optInt("width"), rows = config.optInt("rows");
        JSONArray lengths = config.optJSONArray("pieces");
        if (values == null || lengths == null || values.length() != lengths.length() || cols <= 0) return false;
        int[] owner = new int[cols * Math.max(0, rows)];
        java.util.Arrays.fill(owner, -1);
        for (int piece = 0; piece < values.length(); piece++) {
            int start = values.optInt(piece, -1);
            if (start < 0) continue;
            int column = start % cols, length = lengths.optInt(piece);
            if (start >= owner.length || length < 1 || column + length > cols) return false;
            for (int i = 0; i < length; i++) {
                if (owner[start + i] >= 0) return false;
                owner[start + i] = piece;
            }
        }
        for (int piece = 0; piece < values.length(); piece++) {
            int start = values.optInt(piece, -1);
            if (start < cols) continue;
            boolean supported = false;
            for (int i = 0; i < lengths.optInt(piece) && !supported; i++) supported = owner[start + i - cols] >= 0;
            if (!supported) return false;
        }
        return true;
    }

    /**
     * Silhouette of a row-major side by side grid of stack heights: seen from the front, the highest
     * stack of each column; from the right, the highest of each row. [1,3,0,2] with side 2 gives
     * front [1,3] and right [3,2].
     */
    public static int[] viewHeights(JSONArray heights, int side, boolean right) {
        int[] result = new int[side];
        for (int index = 0; index < side * side; index++) {
            int slot = right ? index / side : index % side;
            result[slot] = Math.max(result[slot], heights == null ? 0 : heights.optInt(index));
        }
        return result;
    }

    /**
     * Whether the tool planned in slot index (values[index + 2]; values[1] steps are done) may be
     * made now: for each rule [before, after] of "deps" (with "change", from the third step on, only
     * [3, 2]) that names it as after, the before tool stands in an earlier slot.
     */
    public static boolean isStepAllowed(JSONObject config, JSONArray values, int index) {
        boolean change = config.optBoolean("change") && values.optInt(1) >= 2;
        JSONArray deps = config.optJSONArray("deps");
        int rules = change ? 1 : deps == null ? 0 : deps.length(), tool = values.optInt(index + 2, -1);
        for (int rule = 0; rule < rules; rule++) {
            int before = change ? 3 : deps.optJSONArray(rule).optInt(0), after = change ? 2 : deps.optJSONArray(rule).optInt(1);
            if (tool != after) continue;
            boolean placed = false;
            for (int slot = 0; slot < index; slot++) if (values.optInt(slot + 2) == before) placed = true;
            if (!placed) return false;
        }
        return true;
    }
}
