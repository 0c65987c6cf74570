/*
 * Adapts DataModule.applyProgress to a Consumer, so each accept forwards the stored module, index,
 * array and case layout along with the received value.
 */
package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

import org.json.JSONArray;

public final class ValueConsumer4 implements Consumer {
    public final DataModule dataModule;
    public final int index;
    public final JSONArray array;
    public final DataModule.CaseResult caseLayout;

    public ValueConsumer4(DataModule dataModule, int i, JSONArray jSONArray, DataModule.CaseResult caseLayout) {
        this.dataModule = dataModule;
        this.index = i;
        this.array = jSONArray;
        this.caseLayout = caseLayout;
    }

    @Override
    public final void accept(Object obj) {
        // The accepted object must be a Float; any other type fails the cast before applyProgress
        // runs.
        DataModule.applyProgress(this.dataModule, this.index, this.array, this.caseLayout, (Float) obj);
    }

    /**
     * Supplies Consumer's default andThen.
     */
    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
