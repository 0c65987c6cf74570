package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

// Passes the received flag together with the stored index on to the workshop view
public final class IndexedBooleanConsumer6 implements Consumer {
    public final SelfLabWorkshopView workshop;
    public final int index;

    public IndexedBooleanConsumer6(SelfLabWorkshopView workshop, int index) {
        this.workshop = workshop;
        this.index = index;
    }

    @Override
    public final void accept(Object obj) {
        // obj must be a Boolean; any other type throws ClassCastException here.
        SelfLabWorkshopView.onVoiceFinished(workshop, index, (Boolean) obj);
    }
}
