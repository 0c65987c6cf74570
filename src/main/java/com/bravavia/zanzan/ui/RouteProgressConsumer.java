/*
 * Forwards each value it receives, cast to Float, to EarlySortView.applyProgress along with the
 * stored owner, index and values; any value that is not a Float fails the cast.
 */
package com.bravavia.zanzan.ui;

import org.json.JSONArray;

public final class RouteProgressConsumer implements java.util.function.Consumer {
    public final EarlySortView owner;
    public final int index;
    public final JSONArray values;

    public RouteProgressConsumer(EarlySortView owner, int index, JSONArray values) {
        this.owner = owner;
        this.index = index;
        this.values = values;
    }

    @Override
    public final void accept(Object value) {
        EarlySortView.applyProgress(this.owner, this.index, this.values, (Float) value);
    }
}
