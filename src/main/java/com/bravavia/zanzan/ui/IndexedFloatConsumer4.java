/*
 * Forwards each value it receives to JsonRecordLoader.onProgress, together with the loader and
 * index bound at construction; a value that is not a Float fails the cast.
 */
package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

public final class IndexedFloatConsumer4 implements Consumer {
    public final JsonRecordLoader loader;
    public final int index;

    public IndexedFloatConsumer4(JsonRecordLoader loader, int index) {
        this.loader = loader;
        this.index = index;
    }

    @Override
    public final void accept(Object value) {
        JsonRecordLoader.onProgress(this.loader, this.index, (Float) value);
    }
}
