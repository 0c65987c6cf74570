/*
 * Two predicates over a CompanionHost that ignore the host and always return fixed true or false.
 */
package com.bravavia.zanzan.ui;

public final class ConstantPredicates {
    public static boolean alwaysTrue(CompanionPanel.CompanionHost host) { return true; }
    public static boolean alwaysFalse(CompanionPanel.CompanionHost host) { return false; }
}
