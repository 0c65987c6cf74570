/*
 * Geometry helpers for scene JSON: fixed normalized rectangle sets chosen by depth, scans of the
 * "scene" array for entries of given colors and sizes, and a parabolic arch whose length is
 * measured numerically. supportEnds depends on arcLength, which samples archProfile, and all three
 * share the same 0.06 inset at each end. The scan methods read each entry's color, x, w, h or art
 * keys.
 */
package com.bravavia.zanzan.ui;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SceneJsonHelper {
    public static final float ARC_INSET = 0.08f, ARC_DEPTH = 0.17f, ARC_START = 0.35f, ARC_MIDPOINT = 0.46f,
            ARC_TARGET = 0.72f, ARC_LIMIT = 0.675f;

    /**
     * Depth 0 returns one fixed layout; any other depth returns a second layout, whose last
     * rectangle differs only when depth is 1.
     */
    public static float[][] stageRects(int depth) {
        if (depth == 0) return new float[][] {new float[] {0.34f, 0.40f, 0.50f, 0.09f},
                new float[] {0.25f, 0.70f, 0.15f, 0.21f}, new float[] {0.47f, 0.70f, 0.15f, 0.21f},
                new float[] {0.70f, 0.68f, 0.27f, 0.07f}};
        return new float[][] {new float[] {0.50f, 0.83f, 0.50f, 0.09f},
                new float[] {0.50f, 0.68f, 0.15f, 0.21f}, new float[] {0.50f, 0.47f, 0.15f, 0.21f},
                depth == 1 ? new float[] {0.84f, 0.38f, 0.27f, 0.07f} : new float[] {0.50f, 0.33f, 0.27f, 0.07f}};
    }

    public static boolean hasAmberBlock(JSONObject data) {
        JSONArray a = data.optJSONArray("scene");
        for (int i = 0; i < a.length(); i++) {
            JSONObject item = a.optJSONObject(i);
            // Needs the amber color, w strictly between 0.25 and 0.30, and h below 0.10; the first
            // match returns true.
            if ("#e5a441".equals(item.optString("color")) && item.optDouble("w") > 0.25 && item.optDouble("w") < 0.30 && item.optDouble("h") < 0.10) return true;
        }
        return false;
    }

    public static boolean hasBoxArt(JSONObject data) {
        JSONArray a = data.optJSONArray("scene");
        for (int i = 0; i < a.length(); i++) if ("box".equals(a.optJSONObject(i).optString("art"))) return true;
        return false;
    }

    /** 两端各向外平移，使弧长补足到目标长度。 */
    public static float[] supportEnds(float a, float b, float depth) {
        // Half the shortfall from ARC_TARGET goes to each end: a=0.2, b=0.8 at depth 0 give an arc
        // of 0.48, so shift is 0.12 and the result is {0.14, 0.86}. A longer arc makes shift
        // negative and pulls the ends inward.
        float shift = (ARC_TARGET - arcLength(a, b, depth)) / 2;
        return new float[] {a + .06f - shift, b - .06f + shift};
    }

    public static float findSupportX(JSONObject data) {
        JSONArray a = data.optJSONArray("scene");
        for (int i = 0; i < a.length(); i++) {
            JSONObject item = a.optJSONObject(i);
            String color = item.optString("color");
            // Returns the x of the first entry with either color; -1 when no entry matches.
            if (color.equals("#539e8a") || color.equals("#de8173")) return (float) item.optDouble("x");
        }
        return -1f;
    }

    /** 两端内缩 0.06 后的抛物线拱高，区间外为 0。 */
    public static float archProfile(float x, float a, float b, float depth) {
        float from = a + .06f, to = b - .06f;
        if (x <= from || x >= to) return 0f;
        // t runs from 0 to 1 across the inset span, and 4t(1-t) peaks at 1 when t is 0.5, so the
        // arch peaks at depth.
        float t = (x - from) / (to - from);
        return depth * 4f * t * (1f - t);
    }

    public static float[] readBridgeSupports(JSONObject data) {
        JSONArray array = data.optJSONArray("scene");
        float[] supports = new float[2];
        int count = 0;
        // Takes the x of the first two tall, narrow amber entries (w below 0.16, h above 0.30) and
        // stops scanning once two are found.
        for (int i = 0; i < array.length() && count < 2; i++) {
            JSONObject item = array.optJSONObject(i);
            if ("#e5a441".equals(item.optString("color")) && item.optDouble("w") < 0.16 && item.optDouble("h") > 0.30)
                supports[count++] = (float) item.optDouble("x");
        }
        // Fewer than two throws; any beyond the second are ignored.
        if (count != 2) throw new IllegalArgumentException("Two authored bridge supports required");
        return supports;
    }

    public static float arcLength(float a, float b, float depth) {
        int samples = 128;
        // Sums 128 straight segments along the arch; at depth 0 the total is the inset span, b - a
        // - 0.12.
        float from = a + .06f, to = b - .06f, step = (to - from) / samples, length = 0f, previous = 0f;
        for (int i = 1; i <= samples; i++) {
            float next = archProfile(from + i * step, a, b, depth);
            length += (float) Math.hypot(step, next - previous);
            previous = next;
        }
        return length;
    }

    public static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }
}
