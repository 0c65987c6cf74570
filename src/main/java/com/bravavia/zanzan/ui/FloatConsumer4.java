/*
 * Forwards each Float it receives, together with the captured GameController, index and JSONArray,
 * to GameController.updateProgressFromTick; an argument of any other type fails the cast.
 */
package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

import org.json.JSONArray;

public final class FloatConsumer4 implements Consumer {
    public final GameController owner;
    public final int index;
    public final JSONArray values;

    public FloatConsumer4(GameController owner, int index, JSONArray values) {
        this.owner = owner;
        this.index = index;
        this.values = values;
    }

    @Override
    public final void accept(Object ratio) {
        GameController.updateProgressFromTick(owner, index, values, (Float) ratio);
    }
}
