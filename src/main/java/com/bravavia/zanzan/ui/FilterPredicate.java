package com.bravavia.zanzan.ui;


import java.util.function.Predicate;

/**
 * Predicate over MakerWorkshopView.matches. test casts its input to DragPayload, so any other type
 * throws ClassCastException.
 */
public final class FilterPredicate implements Predicate {
    public final MakerWorkshopView maker;

    public FilterPredicate(MakerWorkshopView maker) { this.maker = maker; }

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
        return MakerWorkshopView.matches(maker, (DragController.DragPayload) payload);
    }
}
