/*
 * Forwards each received value, cast to Float, to ItemFilter.updateProgress along with the owner
 * and index fixed at construction; a non-Float value throws ClassCastException.
 */
package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

public final class FloatConsumerAdapter2 implements Consumer {
    public final ItemFilter owner;
    public final int index;

    public FloatConsumerAdapter2(ItemFilter owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public final void accept(Object progress) {
        ItemFilter.updateProgress(owner, index, (Float) progress);
    }
}
