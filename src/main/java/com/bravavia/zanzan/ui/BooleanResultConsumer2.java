/*
 * Relays a Boolean result to the static SequencePlayer.onStepResult, adding the player, step,
 * sequence and position fixed at construction. A callback that delivers only one value can then
 * reach the step it was made for.
 */
package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

import org.json.JSONArray;

public final class BooleanResultConsumer2 implements Consumer {
    public final ToneSynthesizer.SequencePlayer player;
    public final int step;
    public final JSONArray sequence;
    public final int position;

    public BooleanResultConsumer2(final ToneSynthesizer.SequencePlayer player, final int step, final JSONArray sequence, final int position) {
        this.player = player;
        this.step = step;
        this.sequence = sequence;
        this.position = position;
    }

    @Override
    public final void accept(final Object result) {
        // The cast throws ClassCastException for any non-Boolean value; the four stored fields are
        // passed unchanged on every call.
        ToneSynthesizer.SequencePlayer.onStepResult(this.player, this.step, this.sequence, this.position, (Boolean) result);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
