package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

/**
 * Forwards a completion flag to MusicLabView.onHeardFinished together with the index fixed at
 * construction.
 */
public final class IndexedBooleanConsumer4 implements Consumer<Boolean> {
    private final MusicLabView target;
    private final int index;

    public IndexedBooleanConsumer4(MusicLabView target, int index) {
        this.target = target;
        this.index = index;
    }

    @Override
    public void accept(Boolean completed) {
        MusicLabView.onHeardFinished(target, index, completed);
    }
}
