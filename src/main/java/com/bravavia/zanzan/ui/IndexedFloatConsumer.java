package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

// Forwards a progress value to its host together with the index it was created for.
public final class IndexedFloatConsumer implements Consumer {
    public final ProgressHost host;
    public final int index;

    public IndexedFloatConsumer(ProgressHost host, int index) {
        this.host = host;
        this.index = index;
    }

    @Override
    public final void accept(Object value) {
        // Any value other than a Float throws ClassCastException.
        ProgressHost.onProgress(host, index, (Float) value);
    }

    /**
     * Runs this consumer first, then the given one.
     */
    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
