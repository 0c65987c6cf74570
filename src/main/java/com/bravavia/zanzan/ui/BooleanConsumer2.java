/*
 * Adapts a Boolean callback to ProgressController.onSpeechResult, forwarding the owner, index and
 * enabled flag captured at construction with each received value; a non-Boolean argument throws
 * ClassCastException.
 */
package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

public final class BooleanConsumer2 implements Consumer {
    public final ProgressController owner;
    public final int index;
    public final boolean enabled;

    public BooleanConsumer2(ProgressController owner, int index, boolean enabled) {
        this.owner = owner;
        this.index = index;
        this.enabled = enabled;
    }

    @Override
    public final void accept(Object obj) {
        ProgressController.onSpeechResult(this.owner, this.index, this.enabled, (Boolean) obj);
    }
}
