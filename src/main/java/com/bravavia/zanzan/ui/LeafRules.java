package com.bravavia.zanzan.ui;

public final class LeafRules {
  /**
   * Ignores its argument and always returns -1.
   */
  public static int getStage(LeafItems.ReadingCallbacks state) {
    return -1;
  }

  /**
   * Every leaf counts as visible.
   */
  public static boolean isVisible(LeafItems.ReadingCallbacks state, int leafIndex) {
    return true;
  }
}
