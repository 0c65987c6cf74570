/*
 * Carries an answer's index, remaining count and repeat flag, and when given the Boolean saved
 * result passes all of them to GameScreen.onAnswerResult, so the callback need not capture the
 * GameScreen fields itself.
 */
package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

/** Forwards a Boolean result to GameScreen.onAnswerResult with the captured arguments. */
public final class BooleanResultConsumer implements Consumer<Boolean> {
    public final GameScreen target;
    public final int index;
    public final int remainingAfter;
    public final boolean repeat;

    public BooleanResultConsumer(GameScreen target, int index, int remainingAfter, boolean repeat) {
        this.target = target;
        this.index = index;
        this.remainingAfter = remainingAfter;
        this.repeat = repeat;
    }

    @Override
    public final void accept(Boolean saved) {
        GameScreen.onAnswerResult(target, index, remainingAfter, repeat, saved);
    }
}
