package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

import org.json.JSONArray;

/**
 * Applies each animated value to the owner while its run (index = token, json = captured values)
 * is still current. Non-Float values throw ClassCastException.
 */
public final class JsonFloatConsumer implements Consumer {
    public final PoseChallengeView owner;
    public final int index;
    public final JSONArray json;

    public JsonFloatConsumer(PoseChallengeView owner, int index, JSONArray json) {
        this.owner = owner;
        this.index = index;
        this.json = json;
    }

    @Override
    public final void accept(Object value) {
        if (index != owner.animationToken || !owner.controller.isInteractive() || owner.controller.values() != json) return;
        owner.progress = (Float) value;
        if (owner.board != null) owner.board.invalidate();
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
