package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

import org.json.JSONArray;

/**
 * Passes each Float to DragModule.onAnimationUpdate with the view, index and array fixed at
 * construction. A non-Float throws ClassCastException.
 */
public final class JsonArrayFloatConsumer implements Consumer {

    public final DragModule view;
    public final int index;
    public final JSONArray values;

    public JsonArrayFloatConsumer(DragModule view, int index, JSONArray values) {
        this.view = view;
        this.index = index;
        this.values = values;
    }

    @Override
    public final void accept(Object object) {
        DragModule.onAnimationUpdate(this.view, this.index, this.values, (Float) object);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
