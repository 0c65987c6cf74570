package com.bravavia.zanzan.ui;


import java.util.function.IntConsumer;

/**
 * Adapts WorkshopView4.applyIndex to IntConsumer, forwarding each int together with the bound
 * view.
 */
public final class ForwardingIntConsumer implements IntConsumer {
    public final WorkshopView4 view;

    public ForwardingIntConsumer(WorkshopView4 view) {
        this.view = view;
    }

    @Override
    public final void accept(int i) {
        WorkshopView4.applyIndex(this.view, i);
    }

    public IntConsumer andThen(IntConsumer intConsumer) {
        // Runs this consumer first, then the given one.
        return IntConsumer.super.andThen(intConsumer);
    }
}
