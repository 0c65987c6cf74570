/*
 * Forwards each value it receives to MapStageView.applyAnimationFrame, together with the view,
 * index, value and key fixed at construction, after casting it to Float.
 */
package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

public final class BoundFloatConsumer6 implements Consumer {
    public final MapStageView view;
    public final int index;
    public final Object value;
    public final String key;

    public BoundFloatConsumer6(MapStageView view, int index, Object value, String key) {
        this.view = view;
        this.index = index;
        this.value = value;
        this.key = key;
    }

    @Override
    public final void accept(Object progress) {
        // The argument must be a Float; any other type fails the cast with a ClassCastException
        // before the view is reached.
        MapStageView.applyAnimationFrame(view, index, value, key, (Float) progress);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
