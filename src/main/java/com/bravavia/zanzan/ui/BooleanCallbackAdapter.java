package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

/**
 * Binds a row and column so a single boolean callback can pass them to EnsembleWorkshopView.onResult.
 */
public final class BooleanCallbackAdapter implements Consumer<Boolean> {
    public final EnsembleWorkshopView controller;
    public final int row;
    public final int column;

    public BooleanCallbackAdapter(EnsembleWorkshopView controller, int row, int column) {
        this.controller = controller;
        this.row = row;
        this.column = column;
    }

    @Override
    public void accept(Boolean value) {
        EnsembleWorkshopView.onResult(controller, row, column, value);
    }
}
