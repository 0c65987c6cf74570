/*
 * Pure geometry: splits a unit square into one, two or four tiles pushed apart by a wiggle offset,
 * and builds four neighbor offsets rotated by a seed and optionally mirrored.
 */
package com.bravavia.zanzan.ui;

/** 纯几何计算：分块矩形与相邻偏移。 */
public final class ShapeGeometry {
    /**
     * Each rectangle is left, top, right, bottom in unit space. Index 1 splits into left and right
     * halves, 2 into top and bottom halves, and 3 into quadrants. Every tile moves outward by
     * wiggle, leaving a 2×wiggle gap, and any other index throws.
     */
    public static float[][] tileRects(int shapeIndex, float wiggle) {
        if (shapeIndex == 0) return new float[][] {new float[] {0f, 0f, 1f, 1f}};
        if (shapeIndex == 1) return new float[][] {
                new float[] {-wiggle, 0f, 0.5f - wiggle, 1f},
                new float[] {0.5f + wiggle, 0f, 1f + wiggle, 1f}};
        if (shapeIndex == 2) return new float[][] {
                new float[] {0f, -wiggle, 1f, 0.5f - wiggle},
                new float[] {0f, 0.5f + wiggle, 1f, 1f + wiggle}};
        if (shapeIndex == 3) return new float[][] {
                new float[] {-wiggle, -wiggle, 0.5f - wiggle, 0.5f - wiggle},
                new float[] {0.5f + wiggle, -wiggle, 1f + wiggle, 0.5f - wiggle},
                new float[] {-wiggle, 0.5f + wiggle, 0.5f - wiggle, 1f + wiggle},
                new float[] {0.5f + wiggle, 0.5f + wiggle, 1f + wiggle, 1f + wiggle}};
        throw new IllegalArgumentException("division");
    }

    public static int[][] neighborOffsets(int seed, boolean mirrored) {
        // A new array is built on each call, so callers may change the result.
        int[][] neighbors = new int[][] {new int[] {-1, -1}, new int[] {-1, 0}, new int[] {-1, 1}, new int[] {0, 1}};
        for (int[] neighbor : neighbors) {
            // Turns each offset 90° floorMod(seed, 4) times via (r, c) → (-c, r); seed 1 turns
            // {-1, 0} into {0, -1}, and seed -1 gives three turns.
            for (int turn = 0; turn < Math.floorMod(seed, 4); turn++) {
                int row = neighbor[0];
                neighbor[0] = -neighbor[1];
                neighbor[1] = row;
            }
            // Mirroring negates the second component after the rotation.
            if (mirrored) neighbor[1] = -neighbor[1];
        }
        return neighbors;
    }
}
