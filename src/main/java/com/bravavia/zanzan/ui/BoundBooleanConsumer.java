/*
 * Adapts a Boolean callback to BodyLabWorkshopView.onSetupSpoken, passing along the owner and
 * traversal index fixed at construction.
 */
package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

public final class BoundBooleanConsumer implements Consumer<Boolean> {
    public final BodyLabWorkshopView owner;
    public final int traversalIndex;

    public BoundBooleanConsumer(BodyLabWorkshopView owner, int traversalIndex) {
        this.owner = owner;
        this.traversalIndex = traversalIndex;
    }

    @Override
    public void accept(Boolean value) {
        BodyLabWorkshopView.onSetupSpoken(owner, traversalIndex, value);
    }
}
