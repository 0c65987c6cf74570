package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

import org.json.JSONArray;

/**
 * Forwards each animated value, together with the captured owner, index and array, to
 * GameController.updateProgressFromAnim. Non-Float values throw ClassCastException.
 */
public final class JsonFloatConsumer implements Consumer {
    public final GameController owner;
    public final int index;
    public final JSONArray json;

    public JsonFloatConsumer(GameController owner, int index, JSONArray json) {
        this.owner = owner;
        this.index = index;
        this.json = json;
    }

    @Override
    public final void accept(Object value) {
        GameController.updateProgressFromAnim(owner, index, json, (Float) value);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
