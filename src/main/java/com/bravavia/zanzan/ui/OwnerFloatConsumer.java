/*
 * Adapts WorkshopPanel.applyRotationFrame to a raw Consumer; each value is cast to Float and
 * passed with the fixed owner, from and to, so any other type throws ClassCastException.
 */
package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

public final class OwnerFloatConsumer implements Consumer {
    public final WorkshopPanel owner;
    public final int from;
    public final int to;

    public OwnerFloatConsumer(WorkshopPanel owner, int from, int to) {
        this.owner = owner;
        this.from = from;
        this.to = to;
    }

    @Override
    public final void accept(Object result) { WorkshopPanel.applyRotationFrame(owner, from, to, (Float) result); }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
