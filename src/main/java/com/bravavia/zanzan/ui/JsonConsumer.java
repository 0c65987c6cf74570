package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Raw Consumer that clears the strokes and stamps of each book lab progress: every item is cast to
 * JSONObject, so any other type throws ClassCastException.
 */
public final class JsonConsumer implements Consumer {
    @Override
    public final void accept(Object o) {
        BookLabView.putValue((JSONObject) o, "strokes", new JSONArray());
        BookLabView.putValue((JSONObject) o, "stamps", new JSONArray());
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
