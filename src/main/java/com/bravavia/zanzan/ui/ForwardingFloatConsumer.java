/*
 * Captures a ModelModule view, an index and a JSONArray at construction, and passes all three to
 * the static ModelModule.updatePreviewProgress on every accept call.
 */
package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

import org.json.JSONArray;

/**
 * Binds a view, index and entries, so each Float accepted is forwarded to
 * ModelModule.updatePreviewProgress.
 */
public final class ForwardingFloatConsumer implements Consumer {
    public final ModelModule view;
    public final int index;
    public final JSONArray entries;

    public ForwardingFloatConsumer(ModelModule view, int index, JSONArray entries) {
        this.view = view;
        this.index = index;
        this.entries = entries;
    }

    @Override
    public final void accept(Object obj) {
        // The raw Consumer receives Object, so any non-Float argument fails here with
        // ClassCastException.
        ModelModule.updatePreviewProgress(this.view, this.index, this.entries, (Float) obj);
    }

    /**
     * Delegates to the interface default, which runs this consumer and then the given one.
     */
    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
