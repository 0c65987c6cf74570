package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

/**
 * Passes each progress value, with the captured view, index, value and key, to
 * StructureStageView.setProgressIfCurrent. A value that is not a Float throws ClassCastException.
 */
public final class ValueFloatConsumer implements Consumer {
    public final StructureStageView target;
    public final int index;
    public final Object value;
    public final String key;

    public ValueFloatConsumer(StructureStageView target, int index, Object value, String key) {
        this.target = target;
        this.index = index;
        this.value = value;
        this.key = key;
    }

    @Override
    public final void accept(Object progress) {
        StructureStageView.setProgressIfCurrent(target, index, value, key, (Float) progress);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
