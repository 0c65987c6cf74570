/*
 * Returns an empty string for any panel session and ignores the argument.
 */
package com.bravavia.zanzan.ui;

public final class DefaultTextProvider {

  public static String getEmptyText(WordChoicePanel.PanelSession session) {
    return "";
  }
}
