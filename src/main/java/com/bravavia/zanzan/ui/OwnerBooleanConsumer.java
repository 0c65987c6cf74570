package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

/**
 * Passes each Boolean to CompanionWorkshopView.onBooleanResult with the owner and index fixed at
 * construction. A non-Boolean argument throws ClassCastException.
 */
public final class OwnerBooleanConsumer implements Consumer {
    public final CompanionWorkshopView owner;
    public final int index;

    public OwnerBooleanConsumer(CompanionWorkshopView owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public final void accept(Object obj) {
        CompanionWorkshopView.onVoiceResult(this.owner, this.index, (Boolean) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
