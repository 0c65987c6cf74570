package com.bravavia.zanzan.ui;

import java.util.List;
import java.util.function.Consumer;

/** Passes the boolean result, with the captured index, items and position, to the screen. */
public final class MyBooleanConsumer implements Consumer<Boolean> {
    public final SoundSequencePlayer screen;
    public final int index;

    public final List items;
    public final int position;

    public MyBooleanConsumer(SoundSequencePlayer screen, int index, List items, int position) {
        this.screen = screen;
        this.index = index;

        this.items = items;
        this.position = position;
    }

    /**
     * Passes the index and position fixed at construction, whatever the screen's state is by the
     * time the result arrives.
     */
    @Override
    public void accept(Boolean spoken) {
        SoundSequencePlayer.advanceIfCurrent(screen, index, items, position, spoken);
    }
}
