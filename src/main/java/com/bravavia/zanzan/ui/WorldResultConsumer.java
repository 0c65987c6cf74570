/*
 * Wraps KeyListListener.applyKeyItem as a Consumer, so code that delivers CategoryItem results can
 * hand each one, with the held world activity, to that handler.
 */
package com.bravavia.zanzan.ui;

import com.bravavia.zanzan.data.CategoryResponse;

import java.util.function.Consumer;

/** Passes each item on to the world activity's handler. */
public final class WorldResultConsumer implements Consumer<CategoryResponse.CategoryItem> {
    public final ZzWorldActivity activity;
    public WorldResultConsumer(ZzWorldActivity activity) { this.activity = activity; }
    @Override public final void accept(CategoryResponse.CategoryItem item) {
        KeyListListener.applyKeyItem(activity, item);
    }
}
