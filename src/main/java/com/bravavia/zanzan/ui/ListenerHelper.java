/*
 * Provides an attach hook that ignores whatever callback it is given.
 */
package com.bravavia.zanzan.ui;

public final class ListenerHelper {
    // Intentionally does nothing.
    public static void attach(ToolsPanel.ToolsPanelCallback callback) {
    }
}
