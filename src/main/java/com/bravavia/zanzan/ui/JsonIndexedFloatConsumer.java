/*
 * Binds a TableModule, an index, a JSONArray and a start Y, and forwards each Float passed to
 * accept to TableModule.onTimerTick with them; a value that is not a Float fails the cast.
 */
package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

import org.json.JSONArray;

public final class JsonIndexedFloatConsumer implements Consumer {
    public final TableModule module;
    public final int index;
    public final JSONArray list;
    public final int startY;

    public JsonIndexedFloatConsumer(TableModule module, int index, JSONArray list, int startY) {
        this.module = module;
        this.index = index;
        this.list = list;
        this.startY = startY;
    }

    @Override
    public final void accept(Object value) {
        TableModule.onTimerTick(this.module, this.index, this.list, this.startY, (Float) value);
    }
}
