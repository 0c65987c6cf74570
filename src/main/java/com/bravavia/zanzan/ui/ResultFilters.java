/*
 * Holds one static eligibility check on sort items, which returns false for every item.
 */
package com.bravavia.zanzan.ui;

public final class ResultFilters {
    public static boolean isEligible(SortEngine.Item item) {
        return false;
    }
}
