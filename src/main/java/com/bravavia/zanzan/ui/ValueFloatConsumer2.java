package com.bravavia.zanzan.ui;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

/**
 * Forwards progress to DryingView.setProgressIfCurrent along with the index that was captured at
 * construction.
 */
public final class ValueFloatConsumer2 implements Consumer {
    public final DryingView dryingView;
    public final int index;

    public ValueFloatConsumer2(final DryingView dryingView, final int index) {
        this.dryingView = dryingView;
        this.index = index;
    }

    @Override
    public final void accept(final Object value) {
        // Values must be Float; any other type throws ClassCastException.
        DryingView.setProgressIfCurrent(this.dryingView, this.index, (Float) value);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }
}
