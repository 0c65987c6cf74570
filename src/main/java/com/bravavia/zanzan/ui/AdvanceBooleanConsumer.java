package com.bravavia.zanzan.ui;

import java.util.List;
import java.util.function.Consumer;

/** Passes the boolean result, with the captured index, items and position, to the screen. */
public final class AdvanceBooleanConsumer implements Consumer<Boolean> {
    public final ItemSequenceScreen screen;
    public final int index;
    public final List items;
    public final int position;

    public AdvanceBooleanConsumer(ItemSequenceScreen screen, int index, List items, int position) {
        this.screen = screen;
        this.index = index;
        this.items = items;
        this.position = position;
    }

    /**
     * Index and position are fixed at construction, so a late callback still carries the values
     * from when it was created.
     */
    @Override
    public void accept(Boolean done) {
        ItemSequenceScreen.advanceIfCurrent(screen, index, items, position, done);
    }
}
