package com.bravavia.zanzan.ui;


import java.util.function.IntConsumer;

/**
 * Adapts StudioWorkshopView.applyIndex to IntConsumer, forwarding each int together with the bound
 * view.
 */
public final class ForwardingIntConsumer implements IntConsumer {
    public final StudioWorkshopView view;

    public ForwardingIntConsumer(StudioWorkshopView view) {
        this.view = view;
    }

    @Override
    public final void accept(int i) {
        StudioWorkshopView.applyIndex(this.view, i);
    }

    public IntConsumer andThen(IntConsumer intConsumer) {
        // Runs this consumer first, then the given one.
        return IntConsumer.super.andThen(intConsumer);
    }
}
