/*
 * Adapts a yes/no answer to a static handler: it captures a view together with a row, column and
 * slot at construction, and whenever a Boolean arrives it passes all five values to
 * WorkshopGameView.handleHeardClarification.
 */
package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

public final class ClarifyCallback implements Consumer<Boolean> {
    public final WorkshopGameView target;
    public final int row;
    public final int col;
    public final int slot;

    public ClarifyCallback(WorkshopGameView target, int row, int col, int slot) {
        this.target = target;
        this.row = row;
        this.col = col;
        this.slot = slot;
    }

    @Override
    public void accept(Boolean confirmed) {
        WorkshopGameView.handleHeardClarification(
                target, row, col, slot, confirmed);
    }
}
