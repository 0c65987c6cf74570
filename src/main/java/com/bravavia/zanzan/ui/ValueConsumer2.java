/*
 * Adapts a BioLabGameView progress callback to the raw Consumer interface, pairing every value
 * with the token fixed at construction.
 */
package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

/**
 * Passes each Float value to BioLabGameView.onProgressUpdate with the stored run token (poseIndex).
 */
public final class ValueConsumer2 implements Consumer {
    public final BioLabGameView target;
    public final int poseIndex;

    public ValueConsumer2(BioLabGameView target, int poseIndex) {
        this.target = target;
        this.poseIndex = poseIndex;
    }

    @Override
    public final void accept(Object object0) {
        // A value that is not a Float throws ClassCastException.
        this.target.onProgressUpdate(this.poseIndex, (Float) object0);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
