package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

/** Passes the score, with the captured index, to the screen. */
public final class FloatConsumer2 implements Consumer<Float> {
    public final AnswerScoreScreen screen;
    public final int index;

    public FloatConsumer2(AnswerScoreScreen screen, int index) {
        this.screen = screen;
        this.index = index;
    }

    /**
     * Forwards the score with the index fixed at construction.
     */
    @Override
    public void accept(Float score) {
        AnswerScoreScreen.applyAnswerScore(screen, index, score);
    }
}
