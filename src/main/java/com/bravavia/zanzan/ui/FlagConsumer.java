package com.bravavia.zanzan.ui;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

/**
 * Forwards each value to SceneState.setFlag with the fixed owner and index.
 */
public final class FlagConsumer implements Consumer {
    public final SceneState owner;
    public final int index;

    public FlagConsumer(SceneState owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    /**
     * A non-Boolean argument throws ClassCastException.
     */
    @Override
    public final void accept(Object flag) {
        SceneState.setFlag(owner, index, (Boolean) flag);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }
}
