package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

import org.json.JSONArray;

/**
 * Forwards each value, as a Float, to SchedulePlan.updateRunProgress with the plan, index and state
 * bound here.
 */
public final class PlanRunProgressConsumer implements Consumer {
    public final SchedulePlan plan;
    public final int index;
    public final JSONArray state;

    public PlanRunProgressConsumer(SchedulePlan plan, int index, JSONArray state) {
        this.plan = plan;
        this.index = index;
        this.state = state;
    }

    @Override
    public final void accept(Object obj) {
        // A value that is not a Float throws ClassCastException.
        SchedulePlan.updateRunProgress(plan, index, state, (Float) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
