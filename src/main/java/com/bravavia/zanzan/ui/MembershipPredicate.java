package com.bravavia.zanzan.ui;


import java.util.Set;
import java.util.function.Predicate;

/**
 * Tests course themes against one fixed set through ZzEnglishCoursesActivity.isNotInSet.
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
        return ZzEnglishCoursesActivity.isNotInSet(members, (CourseCatalog.Theme) theme);
    }
}
