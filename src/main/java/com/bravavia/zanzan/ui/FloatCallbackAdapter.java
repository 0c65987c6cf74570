/*
 * Passes each value it receives, cast to Float, to BudgetBoardLayout.applyFrame, together with the
 * owner, index and values captured at construction.
 */
package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

import org.json.JSONArray;

public final class FloatCallbackAdapter implements Consumer {
    public final BudgetBoardLayout owner;
    public final int index;
    public final JSONArray values;

    public FloatCallbackAdapter(BudgetBoardLayout owner, int index, JSONArray values) {
        this.owner = owner;
        this.index = index;
        this.values = values;
    }

    @Override
    public final void accept(Object input) {
        BudgetBoardLayout.applyFrame(owner, index, values, (Float) input);
    }
}
