package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

/**
 * Binds a FieldWorkshopView and an index, and forwards each received Boolean to
 * FieldWorkshopView.onSpeechResult.
 */
public final class FlagBooleanConsumer implements Consumer {
    public final FieldWorkshopView owner;
    public final int index;

    public FlagBooleanConsumer(FieldWorkshopView owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public final void accept(Object booleanV) {
        // Any non-Boolean argument throws ClassCastException.
        FieldWorkshopView.onSpeechResult(owner, index, (Boolean) booleanV);
    }

}
