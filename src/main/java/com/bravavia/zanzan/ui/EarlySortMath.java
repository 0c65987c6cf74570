/*
 * Pure helpers for the early sort board. They give stage anchors in unit coordinates, interpolate
 * between them, and report which modes and layout slots are active.
 */
package com.bravavia.zanzan.ui;

public final class EarlySortMath {

  public static float[][] getBoardLayout(boolean own) {
    return own ? new float[][]{{1, 0}, {0, 1}} : new float[][]{{0, 0}, {1, 1}};
  }

  public static boolean isAdvanced(int stage) {
    return stage >= 3;
  }

  public static float lerp(float from, float to, float t) {
    return from + (to - from) * t;
  }

  public static boolean isModeActive(String mode, int stage) {
    return (mode.equals("memory") && stage == 1)
        || (mode.equals("compare") && (stage == 1 || stage == 3));
  }

  public static int[] getActiveIndices(boolean own, boolean bottom) {
    int[] active = new int[2];
    for (float[] item : getBoardLayout(own)) {
      active[(int) item[bottom ? 1 : 0]] = 1;
    }
    return active;
  }

  public static float[] getStageAnchor(int stage) {
    if (stage < 4) {
      return new float[]{0.15f, 0.5f};
    }
    if (stage == 4) {
      return new float[]{0.15f, 0.8f};
    }
    if (stage == 5) {
      return new float[]{0.85f, 0.8f};
    }
    return new float[]{0.85f, 0.3f};
  }

  /**
   * Stage 4 follows a three-leg path instead of a straight line: y rises 0.06 from its anchor, x
   * runs across at y 0.86, then y drops back. At progress 1, current is 0.82, giving (0.85, 0.8),
   * the stage 5 anchor.
   */
  public static float[] getStagePoint(int stage, float progress) {
    if (stage == 4) {
      float speed = 0.82f;
      float current = progress * speed;
      float side = 0.06f;
      if (current < side) {
        return new float[]{0.15f, 0.8f + current};
      }
      if (current < 0.76f) {
        return new float[]{0.15f + current - side, 0.86f};
      }
      return new float[]{0.85f, 0.86f - Math.min(side, current - 0.76f)};
    }
    // Other stages blend linearly from their own anchor to the next one. Stages 6 and up share one
    // anchor, so the point stays fixed.
    float[] start = getStageAnchor(stage);
    float[] end = getStageAnchor(stage + 1);
    return new float[]{lerp(start[0], end[0], progress), lerp(start[1], end[1], progress)};
  }
}
