/*
 * Adapts a raw Consumer callback into a call to DiscoveryStageView.updateProgress, with the owner,
 * id, target and tag fixed at construction.
 */
package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

public final class FloatProgressConsumer implements Consumer {
        public final DiscoveryStageView owner;
        public final int id;
        public final Object target;
        public final String tag;

        public FloatProgressConsumer(DiscoveryStageView owner, int id, Object target, String tag) {
            this.owner = owner;
            this.id = id;
            this.target = target;
            this.tag = tag;
        }

        /**
         * The raw type accepts any Object, but the cast makes a value that is not a Float throw
         * ClassCastException.
         */
        @Override
        public final void accept(Object value) {
            // Forwards the fields captured at construction together with the float value to
            // DiscoveryStageView.updateProgress.
            DiscoveryStageView.updateProgress(
                    owner,
                    id,
                    target,
                    tag,
                    (Float) value);
        }
    }
