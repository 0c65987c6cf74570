package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Binds a cell's row, column and payload to its SceneLayout, so a callback that only receives a
 * Boolean can still reach gestureActive with full context.
 */
public final class ChoiceCallback implements Consumer<Boolean> {
    public final SceneLayout owner;
    public final int rowIndex;
    public final int colIndex;
    public final JSONObject payload;

    public ChoiceCallback(SceneLayout owner, int rowIndex, int colIndex, JSONObject payload) {
        this.owner = owner;
        this.rowIndex = rowIndex;
        this.colIndex = colIndex;
        this.payload = payload;
    }

    @Override public final void accept(Boolean triggered) {
        SceneLayout.onChoiceDone(owner, rowIndex, colIndex, payload, triggered);
    }
}
