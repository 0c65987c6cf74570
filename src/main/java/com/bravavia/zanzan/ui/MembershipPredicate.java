package com.bravavia.zanzan.ui;

import j$.util.function.Predicate$_CC;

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
        return Predicate$_CC.$default$and(this, predicate);
    }

    public Predicate negate() {
        return Predicate$_CC.$default$negate(this);
    }

    public Predicate or(Predicate predicate) {
        return Predicate$_CC.$default$or(this, predicate);
    }

    /**
     * An argument that is not a CourseCatalog.Theme throws ClassCastException.
     */
    @Override
    public final boolean test(Object theme) {
        return ZzEnglishCoursesActivity.isNotInSet(members, (CourseCatalog.Theme) theme);
    }
}
