/*
 * Holds fixed lookup data for the guide: a table of eight four-number entries, an index for each
 * forest action in the order listed, and two membership tests on book numbers. toolIndex returns
 * -1 for any other action, and the two book sets share no value.
 */
package com.bravavia.zanzan.ui;

public final class GuideTables {
  public static final int[][] cardBounds = {
      {146, 42, 322, 322}, {557, 42, 322, 322},
      {146, 419, 322, 322}, {557, 419, 322, 322},
      {145, 798, 322, 322}, {557, 798, 322, 322},
      {145, 1173, 322, 322}, {557, 1173, 322, 322}
  };
  public static int toolIndex(ForestActionIcon.ForestAction kind) {
    switch (kind) {
      case PREVIOUS: return 0;
      case HEAR: return 1;
      case TOOLS: return 2;
      case HINT: return 3;
      case UNDO: return 4;
      case RESET: return 5;
      case PAUSE: return 6;
      default: return -1;
    }
  }
  public static boolean isStandardBook(int book) {
    return book == 3 || book == 1 || book == 7 || book == 14 || book == 5 || book == 11 || book == 20 || book == 26
        || book == 12 || book == 9 || book == 22 || book == 16 || book == 67 || book == 45 || book == 10 || book == 25;
  }
  public static boolean isPriorityBook(int book) {
    return book == 2 || book == 6 || book == 0 || book == 4 || book == 37 || book == 75;
  }
}
