/*
 * Stores a WorkshopGameView and three ints so that a later boolean answer can be sent to
 * WorkshopGameView.handleClarificationSpeech with those values.
 */
package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

public final class AnswerCallback implements Consumer<Boolean> {
            public final WorkshopGameView target;
            public final int firstArg;
            public final int secondArg;
            public final int thirdArg;

            public AnswerCallback(WorkshopGameView target, int firstArg, int secondArg, int thirdArg) {
                this.target = target;
                this.firstArg = firstArg;
                this.secondArg = secondArg;
                this.thirdArg = thirdArg;
            }

            @Override
            public void accept(Boolean value) {
                // Passes the stored target and ints in constructor order, with the received answer
                // last; a null Boolean is passed on unchanged.
                WorkshopGameView.handleClarificationSpeech(
                        target, firstArg, secondArg, thirdArg, value);
            }

            @Override
            public Consumer<Boolean> andThen(Consumer<? super Boolean> after) {
                return Consumer.super.andThen(after);
            }
        }
