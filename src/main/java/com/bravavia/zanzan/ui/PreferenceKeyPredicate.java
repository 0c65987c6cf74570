/*
 * Tests each value, cast to String, by calling SyncManager.isUpToDate with the context,
 * SharedPreferences and key fixed at construction. The and, negate and or overrides only delegate
 * to the interface defaults, so composition behaves as for any Predicate.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.content.SharedPreferences;


import java.util.function.Predicate;

public final class PreferenceKeyPredicate implements Predicate {
    public final Context context;
    public final SharedPreferences preferences;
    public final String key;

    public PreferenceKeyPredicate(Context context, SharedPreferences preferences, String key) {
        this.context = context;
        this.preferences = preferences;
        this.key = key;
    }

    public Predicate and(Predicate predicate) {
        return Predicate.super.and(predicate);
    }

    public Predicate negate() {
        return Predicate.super.negate();
    }

    public Predicate or(Predicate predicate) {
        return Predicate.super.or(predicate);
    }

    @Override
    public final boolean test(Object value) {
        // A non-String value fails the cast with a ClassCastException before SyncManager is
        // called.
        return SyncManager.isUpToDate(context, preferences, key, (String) value);
    }
}
