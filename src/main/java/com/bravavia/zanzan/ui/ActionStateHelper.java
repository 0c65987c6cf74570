/*
 * Reports a panel host's state by returning that host's isActive result.
 */
package com.bravavia.zanzan.ui;

public final class ActionStateHelper {
    public static boolean isFinished(ListenBoardView.PanelHost stageActivity) {
        return stageActivity.isActive();
    }
}
