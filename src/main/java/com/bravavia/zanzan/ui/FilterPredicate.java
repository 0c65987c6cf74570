package com.bravavia.zanzan.ui;


import java.util.function.Predicate;

/**
 * Predicate over ColumnCounts.matches. test casts its input to DragPayload, so any other type
 * throws ClassCastException.
 */
public final class FilterPredicate implements Predicate {
    public final ColumnCounts counts;

    public FilterPredicate(ColumnCounts counts) { this.counts = counts; }

    /**
     * and, negate and or delegate to the desugared defaults.
     */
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
    public final boolean test(Object payload) {
        return ColumnCounts.matches(counts, (DragController.DragPayload) payload);
    }
}
