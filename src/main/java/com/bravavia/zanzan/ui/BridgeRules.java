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
}
