package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

/**
 * Binds a stage view, the action's token and its starting state and values so a Float progress callback can be
 * forwarded to SpatialStageView.onProgressUpdate with that fixed context.
 */
public final class StageActionProgressConsumer implements Consumer {
                public final SpatialStageView stageView;
                public final int token;
                public final Object startState;
                public final String startValues;

                public StageActionProgressConsumer(SpatialStageView stageView, int token, Object startState, String startValues) {
                    this.stageView = stageView;
                    this.token = token;
                    this.startState = startState;
                    this.startValues = startValues;
                }

                @Override
                public final void accept(Object obj) {
                    // The cast fails with ClassCastException for any value that is not a Float.
                    SpatialStageView.onProgressUpdate(this.stageView, this.token, this.startState, this.startValues, (Float) obj);
                }

                public Consumer andThen(Consumer consumer) {
                    return Consumer.super.andThen(consumer);
                }
            }
