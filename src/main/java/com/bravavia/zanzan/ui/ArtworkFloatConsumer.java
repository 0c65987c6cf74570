package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

import org.json.JSONArray;

/**
 * Binds a ModelQuestionView, an index and a values array, and forwards each received Float to
 * ModelQuestionView.onCheckProgress.
 */
public final class ArtworkFloatConsumer implements Consumer {
    public final ModelQuestionView owner;
    public final int index;
    public final JSONArray values;

    public ArtworkFloatConsumer(ModelQuestionView owner, int index, JSONArray values) {
        this.owner = owner;
        this.index = index;
        this.values = values;
    }

    @Override
    public final void accept(Object floatV) {
        // Any non-Float argument throws ClassCastException.
        ModelQuestionView.onCheckProgress(owner, index, values, (Float) floatV);
    }

}
