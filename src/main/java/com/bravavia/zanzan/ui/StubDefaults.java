/*
 * Returns fixed defaults that ignore the item reference: empty text, and false for both the
 * enabled and hidden flags.
 */
package com.bravavia.zanzan.ui;

public final class StubDefaults {
    public static String emptyText(ForestSessionManager.ItemRef reference) {
        return "";
    }

    public static boolean enabledFlag(ForestSessionManager.ItemRef reference) {
        return false;
    }

    public static boolean hiddenFlag(ForestSessionManager.ItemRef reference) {
        return false;
    }
}
