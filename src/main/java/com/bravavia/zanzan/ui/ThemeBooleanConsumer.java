/*
 * Forwards an asynchronous Boolean result to WorkshopGameView.onDirectGeneratedAudioResult,
 * passing along the view, world and theme captured at construction. Note that the constructor
 * takes world before theme.
 */
package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

public final class ThemeBooleanConsumer implements java.util.function.Consumer {
    public final WorkshopGameView owner;
    public final int theme;
    public final int world;

    public ThemeBooleanConsumer(WorkshopGameView owner, int world, int theme) {
        this.owner = owner;
        this.world = world;
        this.theme = theme;
    }

    @Override
    public final void accept(Object result) {
        // A non-Boolean argument throws ClassCastException here; null passes through the cast
        // unchanged.
        WorkshopGameView.onDirectGeneratedAudioResult(this.owner, this.world, this.theme, (Boolean) result);
    }

    public Consumer andThen(Consumer consumer) {
        // Composition comes from Consumer's default andThen.
        return Consumer.super.andThen(consumer);
    }
}
