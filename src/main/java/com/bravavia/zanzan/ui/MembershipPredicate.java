package com.bravavia.zanzan.ui;


import java.util.Set;
import java.util.function.Predicate;

/**
 * Tests course themes against one fixed set of theme keys: true when the theme's key is not in it.
 */
public final class MembershipPredicate implements Predicate {
    public final Set members;

    public MembershipPredicate(Set members) {
        this.members = members;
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

    /**
     * An argument that is not a CourseCatalog.Theme throws ClassCastException.
     */
    @Override
    public final boolean test(Object theme) {
        return !members.contains(((CourseCatalog.Theme) theme).key);
    }
}
