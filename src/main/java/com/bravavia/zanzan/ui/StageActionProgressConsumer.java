package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

/**
 * Binds a stage view, index, target and key so a Float progress callback can be forwarded to
 * SpatialStageView.onProgressUpdate with that fixed context.
 */
public final class StageActionProgressConsumer implements Consumer {
                public final SpatialStageView stageView;
                public final int index;
                public final Object target;
                public final String key;

                public StageActionProgressConsumer(SpatialStageView stageView, int index, Object target, String key) {
                    this.stageView = stageView;
                    this.index = index;
                    this.target = target;
                    this.key = key;
                }

                @Override
                public final void accept(Object obj) {
                    // The cast fails with ClassCastException for any value that is not a Float.
                    SpatialStageView.onProgressUpdate(this.stageView, this.index, this.target, this.key, (Float) obj);
                }

                public Consumer andThen(Consumer consumer) {
                    return Consumer.super.andThen(consumer);
                }
            }
