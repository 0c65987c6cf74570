/*
 * Wraps a ZzWorldActivity so that its matchesCurrentFilter check can be passed wherever a
 * BiPredicate on category and query is expected.
 */
package com.bravavia.zanzan.ui;

import java.util.function.BiPredicate;

public final class ActivityPredicate implements BiPredicate<String, String> {
    @Override public final boolean test(String category, String query) {
        return activity.matchesCurrentFilter(category, query);
    }
    public final ZzWorldActivity activity;

    public ActivityPredicate(ZzWorldActivity activity) { this.activity = activity; }

}
