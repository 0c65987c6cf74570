package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

/**
 * Binds a row and column so a single boolean callback can pass them to WorkshopView8.onResult.
 */
public final class BooleanCallbackAdapter implements Consumer<Boolean> {
    public final WorkshopView8 controller;
    public final int row;
    public final int column;

    public BooleanCallbackAdapter(WorkshopView8 controller, int row, int column) {
        this.controller = controller;
        this.row = row;
        this.column = column;
    }

    @Override
    public void accept(Boolean value) {
        WorkshopView8.onResult(controller, row, column, value);
    }
}
