package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

import org.json.JSONArray;

/**
 * Passes each ratio to updateProgressFromFrame with the owner, index and amounts fixed at
 * construction.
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
        PoseChallengeView.updateProgressFromFrame(owner, index, amounts, ratio);
    }
}
