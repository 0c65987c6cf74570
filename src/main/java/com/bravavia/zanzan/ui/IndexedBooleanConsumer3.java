package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

/**
 * Binds a player and an index so a Boolean result reaches RhythmTapView.onPlayDone together with
 * that index.
 */
public final class IndexedBooleanConsumer3 implements Consumer<Boolean> {
    public final RhythmTapView target;
    public final int index;

    public IndexedBooleanConsumer3(RhythmTapView target, int index) {
        this.target = target;
        this.index = index;
    }

    @Override
    public void accept(Boolean value) {
        RhythmTapView.onPlayDone(this.target, this.index, value);
    }

    /**
     * Uses the library's default andThen.
     */
    public Consumer<Boolean> andThen(Consumer<? super Boolean> consumer) {
        return Consumer.super.andThen(consumer);
    }
}
