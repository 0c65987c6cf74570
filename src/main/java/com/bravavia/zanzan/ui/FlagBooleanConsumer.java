package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

/**
 * Binds a WorkshopView6 and an index, and forwards each received Boolean to
 * WorkshopView6.onSpeechResult.
 */
public final class FlagBooleanConsumer implements Consumer {
    public final WorkshopView6 owner;
    public final int index;

    public FlagBooleanConsumer(WorkshopView6 owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public final void accept(Object booleanV) {
        // Any non-Boolean argument throws ClassCastException.
        WorkshopView6.onSpeechResult(owner, index, (Boolean) booleanV);
    }

}
