/*
 * Adapts a Consumer callback to GardenGameView.onAudioResult, passing the stored view and two
 * indices along with the received value.
 */
package com.bravavia.zanzan.ui;

public final class IndexedBooleanConsumer5 implements java.util.function.Consumer {
    public final GardenGameView target;
    public final int firstIndex;
    public final int secondIndex;

    public IndexedBooleanConsumer5(GardenGameView target, int firstIndex, int secondIndex) {
        this.target = target;
        this.firstIndex = firstIndex;
        this.secondIndex = secondIndex;
    }

    /**
     * A value that is not a Boolean throws ClassCastException at this cast.
     */
    @Override public void accept(Object value) {
        GardenGameView.onAudioResult(target, firstIndex, secondIndex, (Boolean) value);
    }
}
