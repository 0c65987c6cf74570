/*
 * getStage always returns -1 and isVisible always returns true, whatever arguments are passed.
 */
package com.bravavia.zanzan.ui;

public final class LeafRules {
  public static int getStage(ReadingView.ReadingCallbacks state) {
    return -1;
  }

  public static boolean isVisible(ReadingView.ReadingCallbacks state, int leafIndex) {
    return true;
  }
}
