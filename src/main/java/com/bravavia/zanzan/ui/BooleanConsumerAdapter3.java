package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

/**
 * Forwards each Boolean to CompanionWorkshopView.onHeardChanged. A non-Boolean argument throws
 * ClassCastException.
 */
public final class BooleanConsumerAdapter3 implements java.util.function.Consumer {
    @Override
    public final void accept(Object obj) {
        CompanionWorkshopView.onHeardChanged((Boolean) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
