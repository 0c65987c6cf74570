/*
 * Receives a Boolean result and hands it to RhythmTapView.SoundPlayer.finishIfCurrent, together
 * with the owner and index fixed at construction.
 */
package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

/**
 * 把播放结果连同序号转交给 SoundPlayer 处理。
 */
public final class BoolResultConsumer implements Consumer<Boolean> {
    public final RhythmTapView.SoundPlayer owner;
    public final int flagIndex;

    public BoolResultConsumer(RhythmTapView.SoundPlayer owner, int flagIndex) {
        this.owner = owner;
        this.flagIndex = flagIndex;
    }

    @Override
    public void accept(Boolean result) {
        // The stored index goes along with the result, so finishIfCurrent can check it against the
        // owner's current state.
        RhythmTapView.SoundPlayer.finishIfCurrent(owner, flagIndex, result);
    }
}
