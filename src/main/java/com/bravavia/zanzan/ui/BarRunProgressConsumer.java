/*
 * Adapts a one-value progress callback to DrawModule.setProgressIfCurrent. accept casts each value
 * to Float, so a value of any other type throws ClassCastException.
 */
package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

/**
 * Forwards progress to DrawModule.setProgressIfCurrent along with the token that was captured at
 * construction.
 */
public final class BarRunProgressConsumer implements Consumer {
    public final DrawModule module;
    public final int token;

    public BarRunProgressConsumer(final DrawModule module, final int token) {
        this.module = module;
        this.token = token;
    }

    @Override
    public final void accept(final Object value) {
        DrawModule.setProgressIfCurrent(this.module, this.token, (Float) value);
    }

    /**
     * Inherited default: the composed consumer runs this one first and then the given one.
     */
    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
