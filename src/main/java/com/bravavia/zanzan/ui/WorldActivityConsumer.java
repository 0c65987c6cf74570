/*
 * Adapts a raw Consumer so that each accepted category item opens its English section in the held
 * activity.
 */
package com.bravavia.zanzan.ui;

import com.bravavia.zanzan.data.CategoryResponse;


import java.util.function.Consumer;

public final class WorldActivityConsumer implements Consumer {
    public final ZzWorldActivity activity;

    public WorldActivityConsumer(ZzWorldActivity zzWorldActivity) {
        this.activity = zzWorldActivity;
    }

    @Override
    public final void accept(Object obj) {
        // A non-CategoryItem argument throws ClassCastException.
        ZzWorldActivity.openEnglishSection(this.activity, (CategoryResponse.CategoryItem) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
