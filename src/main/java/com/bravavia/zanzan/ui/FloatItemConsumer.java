/*
 * Forwards each progress value it receives to the static TrialPanel.updateProgress along with the
 * panel, index and array fixed at construction; the boxed value may be null, and the array is held
 * by reference, so changes made to it before the callback are seen.
 */
package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

import org.json.JSONArray;

/** 捕获索引与 JSONArray, 回调时把进度交给 TrialPanel.updateProgress。 */
public final class FloatItemConsumer implements Consumer<Float> {
    public final TrialPanel owner;
    public final int index;
    public final JSONArray array;

    public FloatItemConsumer(TrialPanel owner, int index, JSONArray array) {
        this.owner = owner;
        this.index = index;
        this.array = array;
    }

    @Override
    public void accept(Float progress) {
        TrialPanel.updateProgress(owner, index, array, progress);
    }
}
