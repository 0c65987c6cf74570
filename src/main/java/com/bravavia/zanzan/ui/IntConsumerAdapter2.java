/*
 * Adapts Scheduler.setMaterialSlot to IntConsumer: each accepted int is passed with the stored
 * scheduler to that static method, and andThen keeps the interface's default chaining.
 */
package com.bravavia.zanzan.ui;


import java.util.function.IntConsumer;

public final class IntConsumerAdapter2 implements IntConsumer {
    public final Scheduler target;

    public IntConsumerAdapter2(Scheduler target) {
        this.target = target;
    }

    @Override // java.util.function.IntConsumer
    public final void accept(int i) {
        Scheduler.setMaterialSlot(this.target, i);
    }

    public IntConsumer andThen(IntConsumer consumer) {
        return IntConsumer.super.andThen(consumer);
    }
}
