/*
 * Adapts a raw Consumer callback to ValueUpdater.applyProgress. The owner, index and values are
 * fixed at construction and passed along with each accepted value.
 */
package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

import org.json.JSONArray;

public final class SubmitProgressConsumer implements Consumer {
    public final ValueUpdater owner;
    public final int index;
    public final JSONArray values;

    public SubmitProgressConsumer(ValueUpdater owner, int index, JSONArray values) {
        this.owner = owner;
        this.index = index;
        this.values = values;
    }

    @Override
    public void accept(Object value) {
        // The accepted value must be a Float, otherwise the cast throws ClassCastException.
        ValueUpdater.applyProgress(owner, index, values, (Float) value);
    }
}
