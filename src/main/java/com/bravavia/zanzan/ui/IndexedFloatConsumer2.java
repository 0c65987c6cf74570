/*
 * Adapts Consumer<Float> callbacks into calls to the static HandlerTimingImpl.onProgress, passing
 * each progress value with the target and index fixed at construction.
 */
package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

public final class IndexedFloatConsumer2 implements Consumer<Float> {
    public final HandlerTimingImpl target;
    public final int index;

    public IndexedFloatConsumer2(HandlerTimingImpl target, int index) {
        this.target = target;
        this.index = index;
    }

    @Override
    public final void accept(Float progress) {
        HandlerTimingImpl.onProgress(target, index, progress);
    }
}
