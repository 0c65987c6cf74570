/*
 * Forwards each Float it receives to MarketStageView.updateProgress, together with the owner, id,
 * target and key fixed at construction.
 */
package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

public final class ValueCallback implements Consumer<Float> {
    public final MarketStageView owner;
    public final int id;
    public final Object target;
    public final String key;

    public ValueCallback(MarketStageView owner, int id, Object target, String key) {
        this.owner = owner;
        this.id = id;
        this.target = target;
        this.key = key;
    }

    @Override
    public void accept(Float value) {
        MarketStageView.updateProgress(owner, id, target, key, value);
    }
}
