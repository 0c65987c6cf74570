/*
 * Turns a voice result into a static call on the workshop view, passing along two ints captured
 * when the callback is built. Because it implements the raw Consumer type, the result arrives as
 * Object.
 */
package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

/**
 * Passes a Boolean voice result to ConstructionWorkshopView.onSpeechDone, along with the two ints fixed at
 * construction.
 */
public final class ConstructionSpeechDoneCallback implements Consumer {

    public final ConstructionWorkshopView owner;

    public final int firstArg;

    public final int secondArg;

    public ConstructionSpeechDoneCallback(ConstructionWorkshopView owner, int firstArg, int secondArg) {
        this.owner = owner;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    @Override
    public final void accept(Object value) {
        // The value is cast to Boolean, so a value of any other type throws ClassCastException
        // here, while null passes the cast unchanged.
        ConstructionWorkshopView.onSpeechDone(this.owner, this.firstArg, this.secondArg, ((Boolean) value));
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
