package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Raw Consumer: every item is cast to JSONObject, so any other type throws ClassCastException.
 */
public final class JsonConsumer implements Consumer {
    @Override
    public final void accept(Object o) {
        JsonRecordHandler.handle((JSONObject) o);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
