package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

import org.json.JSONArray;

/**
 * Passes each Float to PrototypeView.updateProgress with the view, index, array and position
 * bound at construction. A non-Float throws ClassCastException, and null passes through as null.
 */
public final class ArrayFloatConsumer implements Consumer {
    public final PrototypeView view;
    public final int index;
    public final JSONArray values;
    public final int position;

    public ArrayFloatConsumer(PrototypeView view, int index, JSONArray values, int position) {
        this.view = view;
        this.index = index;
        this.values = values;
        this.position = position;
    }

    @Override
    public final void accept(Object obj) {
        PrototypeView.updateProgress(this.view, this.index, this.values, this.position, (Float) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
