/*
 * Adapts a Float callback to SentencePuzzleView.updateProgress, passing along the view, index and
 * JSONArray captured at construction with each received value; a non-Float argument throws
 * ClassCastException.
 */
package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

import org.json.JSONArray;

public final class FloatConsumer implements Consumer {
    public final SentencePuzzleView owner;
    public final int index;
    public final JSONArray values;

    public FloatConsumer(SentencePuzzleView owner, int index, JSONArray values) {
        this.owner = owner;
        this.index = index;
        this.values = values;
    }

    @Override
    public final void accept(Object obj) {
        SentencePuzzleView.updateProgress(this.owner, this.index, this.values, (Float) obj);
    }
}
