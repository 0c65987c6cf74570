package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

/**
 * Forwards each progress value to ColumnCounts.onColumnProgress together with the column index
 * fixed at construction.
 */
public final class ProgressFloatConsumer implements Consumer {
    public final ColumnCounts columnCounts;
    public final int index;

    public ProgressFloatConsumer(final ColumnCounts columnCounts, final int index) {
        this.columnCounts = columnCounts;
        this.index = index;
    }

    @Override
    public final void accept(final Object value) {
        // Values must be Float; any other type throws ClassCastException.
        ColumnCounts.onColumnProgress(this.columnCounts, this.index, (Float) value);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
