/*
 * Adapts a Boolean completion callback into a MusicLabView.onHeardFinished call, passing the view
 * and index fixed at construction along with the completed flag.
 */
package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

public final class MusicPlayDoneCallback implements Consumer<Boolean> {
    private final MusicLabView target;
    private final int index;

    public MusicPlayDoneCallback(MusicLabView target, int index) {
        this.target = target;
        this.index = index;
    }

    @Override
    public void accept(Boolean completed) {
        MusicLabView.onHeardFinished(target, index, completed);
    }
}
