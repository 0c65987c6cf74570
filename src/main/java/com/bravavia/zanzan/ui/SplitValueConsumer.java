package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

import org.json.JSONArray;

/**
 * Applies each animation ratio to the owner while its run (index = token, amounts = captured
 * values) is still current.
 */
public final class SplitValueConsumer implements Consumer<Float> {
    public final int index;
    public final PoseChallengeView owner;
    public final JSONArray amounts;

    public SplitValueConsumer(PoseChallengeView owner,
                       int index,
                       JSONArray amounts) {
        this.owner = owner;
        this.index = index;
        this.amounts = amounts;
    }

    @Override
    public final void accept(Float ratio) {
        // index is the animation token and amounts the values captured at the start of the run.
        if (index != owner.animationToken || !owner.controller.isInteractive() || owner.controller.values() != amounts) return;
        owner.progress = ratio;
        if (owner.board != null) owner.board.invalidate();
    }
}
