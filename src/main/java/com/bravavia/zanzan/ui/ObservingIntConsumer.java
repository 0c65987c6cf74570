package com.bravavia.zanzan.ui;

import java.util.function.IntConsumer;

/**
 * Forwards each selected index to BookLabView.selectCard for the owning view.
 */
public final class ObservingIntConsumer implements IntConsumer {
    public final BookLabView owner;

    public ObservingIntConsumer(BookLabView owner) {
        this.owner = owner;
    }

    @Override
    public final void accept(int index) {
        BookLabView.selectCard(owner, index);
    }
}
