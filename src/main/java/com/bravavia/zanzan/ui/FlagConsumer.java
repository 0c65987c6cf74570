/*
 * Adapts a consumer of Boolean values into calls to SceneLayout.onFlagDone, passing along the
 * owner and index fixed when it was built.
 */
package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

/**
 * Forwards each value to SceneLayout.setFlag with the fixed owner and index.
 */
public final class FlagConsumer implements Consumer {
    public final SceneLayout owner;
    public final int index;

    public FlagConsumer(SceneLayout owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public final void accept(Object flag) {
        // The cast accepts null but throws ClassCastException for any non-Boolean value.
        SceneLayout.onFlagDone(owner, index, (Boolean) flag);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
