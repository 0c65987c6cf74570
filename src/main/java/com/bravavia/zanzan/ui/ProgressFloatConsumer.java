/*
 * Carries a fixed column index into a one-argument progress callback, passing each accepted value
 * to the view's static onColumnProgress.
 */
package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

/**
 * Forwards each progress value to MakerWorkshopView.onColumnProgress together with the column index
 * fixed at construction.
 */
public final class ProgressFloatConsumer implements Consumer {
    public final MakerWorkshopView makerWorkshopView;
    public final int index;

    public ProgressFloatConsumer(final MakerWorkshopView makerWorkshopView, final int index) {
        this.makerWorkshopView = makerWorkshopView;
        this.index = index;
    }

    @Override
    public final void accept(final Object value) {
        // A value that is not a Float throws ClassCastException at the cast.
        MakerWorkshopView.onColumnProgress(this.makerWorkshopView, this.index, (Float) value);
    }

    /**
     * Inherited default that runs this consumer before the given one.
     */
    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
