/*
 * Adapts a raw Consumer to PlantCareView.onProgressTick, binding the view, slot and payload at
 * construction so that each accepted value becomes one tick.
 */
package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

import org.json.JSONArray;

// Forwards each accepted Float to PlantCareView.onProgressTick with the captured arguments
public final class FloatAcceptor implements Consumer {

    public final PlantCareView tracker;
    public final int slot;
    public final JSONArray payload;

    public FloatAcceptor(PlantCareView tracker, int slot, JSONArray payload) {
        this.tracker = tracker;
        this.slot = slot;
        this.payload = payload;
    }

    @Override
    public final void accept(Object object) {
        // The raw Consumer type lets any object in; anything but a Float fails the cast with
        // ClassCastException.
        PlantCareView.onProgressTick(tracker,slot,payload, (Float) object);
    }
}
