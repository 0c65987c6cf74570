/*
 * Adapts a Float consumer into a call to the static RotationStageView.onAnimationProgress, handing
 * over the sink, index, file and name fixed at construction together with each value received.
 */
package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

// Forwards a progress value together with the captured state to the sink.
public final class GuardedCallback implements Consumer<Float> {
        public final RotationStageView sink;
        public final int index;
        public final Object file;
        public final String name;

        public GuardedCallback(RotationStageView sink, int index, Object file, String name) {
            this.sink = sink; this.index = index; this.file = file; this.name = name;
        }
        @Override public void accept(Float value) {
            RotationStageView.onAnimationProgress(sink, index, file, name, value);
        }
    }
