package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

/**
 * Passes each Boolean to WorkshopView3.onBooleanResult with the owner and index fixed at
 * construction. A non-Boolean argument throws ClassCastException.
 */
public final class OwnerBooleanConsumer implements Consumer {
    public final WorkshopView3 owner;
    public final int index;

    public OwnerBooleanConsumer(WorkshopView3 owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public final void accept(Object obj) {
        WorkshopView3.onVoiceResult(this.owner, this.index, (Boolean) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
