package com.bravavia.zanzan.ui;

import java.util.function.IntConsumer;

/**
 * Moves each selected card into slot 0 of the owning view.
 */
public final class ObservingIntConsumer implements IntConsumer {
    public final BookLabView owner;

    public ObservingIntConsumer(BookLabView owner) {
        this.owner = owner;
    }

    @Override
    public final void accept(int index) {
        owner.moveCard(index, 0);
    }
}
