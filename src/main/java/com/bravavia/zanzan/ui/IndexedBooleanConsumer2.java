/*
 * Adapts BodyLabGameView.onVoiceResult to a Consumer of Boolean by fixing the answer index, so
 * each voice result reaches the view together with its answer.
 */
package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

public final class IndexedBooleanConsumer2 implements Consumer<Boolean> {
    public final BodyLabGameView view;
    public final int answerIndex;

    public IndexedBooleanConsumer2(BodyLabGameView view, int answerIndex) {
        this.view = view;
        this.answerIndex = answerIndex;
    }

    @Override
    public final void accept(Boolean heard) {
        this.view.onVoiceResult(this.answerIndex, heard);
    }
}
