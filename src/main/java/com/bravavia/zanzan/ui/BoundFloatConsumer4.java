/*
 * Forwards each accepted Float to PuzzleHost.applyProgress, together with the host, index and JSON
 * array fixed at construction.
 */
package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

import org.json.JSONArray;

public final class BoundFloatConsumer4 implements Consumer {
    public final PuzzleHost host;
    public final int index;
    public final JSONArray items;

    public BoundFloatConsumer4(PuzzleHost puzzleHost, int i, JSONArray jSONArray) {
        this.host = puzzleHost;
        this.index = i;
        this.items = jSONArray;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // The Consumer is raw, so a non-Float argument throws ClassCastException at this cast.
        PuzzleHost.applyProgress(this.host, this.index, this.items, (Float) obj);
    }
}
