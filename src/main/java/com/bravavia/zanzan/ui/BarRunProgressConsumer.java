package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

/**
 * Forwards progress to DrawModule.setProgressIfCurrent along with the index that was captured at
 * construction.
 */
public final class BarRunProgressConsumer implements Consumer {
    public final DrawModule dryingView;
    public final int index;

    public BarRunProgressConsumer(final DrawModule dryingView, final int index) {
        this.dryingView = dryingView;
        this.index = index;
    }

    @Override
    public final void accept(final Object value) {
        // Values must be Float; any other type throws ClassCastException.
        DrawModule.setProgressIfCurrent(this.dryingView, this.index, (Float) value);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
