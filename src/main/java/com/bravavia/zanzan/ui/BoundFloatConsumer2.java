/*
 * Adapts a Float callback to Scheduler.updateSweep, passing the owner and traversal index fixed at
 * construction along with each value.
 */
package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

public final class BoundFloatConsumer2 implements Consumer<Float> {
    public final Scheduler owner;
    public final int traversalIndex;

    public BoundFloatConsumer2(Scheduler owner, int traversalIndex) {
        this.owner = owner;
        this.traversalIndex = traversalIndex;
    }

    @Override
    public void accept(Float value) {
        Scheduler.updateSweep(owner, traversalIndex, value);
    }
}
