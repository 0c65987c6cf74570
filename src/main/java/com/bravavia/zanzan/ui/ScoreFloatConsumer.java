/*
 * Captures a SheetModule, an index and a JSONArray at construction, and on each accept casts the
 * received object to Float and passes all four to SheetModule.refreshIfCurrent.
 */
package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

import org.json.JSONArray;

public final class ScoreFloatConsumer implements Consumer {
    public final SheetModule owner;
    public final int index;
    public final JSONArray values;

    public ScoreFloatConsumer(SheetModule owner, int index, JSONArray values) {
        this.owner = owner;
        this.index = index;
        this.values = values;
    }

    @Override
    public final void accept(Object floatV) {
        SheetModule.refreshIfCurrent(owner, index, values, (Float) floatV);
    }

}
