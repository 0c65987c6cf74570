package com.bravavia.zanzan.ui;

import java.util.function.IntConsumer;

public final class IntConsumerAdapter3 implements IntConsumer {
    public final WorkshopView owner;

    public IntConsumerAdapter3(WorkshopView owner) {
        this.owner = owner;
    }

    /**
     * Forwards the chosen option index to WorkshopView.setSelectedOption for owner.
     */
    @Override
    public final void accept(int optionIndex) {
        WorkshopView.setSelectedOption(owner, optionIndex);
    }
}
