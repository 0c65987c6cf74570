package com.bravavia.zanzan.ui;

import j$.util.function.Consumer$_CC;

import java.util.function.Consumer;

import org.json.JSONArray;

/**
 * Binds a view, index and entries, so each Float accepted is forwarded to
 * PuzzleTaskView.updatePreviewProgress.
 */
public final class ForwardingFloatConsumer implements Consumer {
    public final PuzzleTaskView view;
    public final int index;
    public final JSONArray entries;

    public ForwardingFloatConsumer(PuzzleTaskView view, int index, JSONArray entries) {
        this.view = view;
        this.index = index;
        this.entries = entries;
    }

    @Override
    public final void accept(Object obj) {
        // The raw Consumer accepts any Object. A non-Float argument throws ClassCastException
        // here.
        PuzzleTaskView.updatePreviewProgress(this.view, this.index, this.entries, (Float) obj);
    }

    public Consumer andThen(Consumer consumer) {
        // Runs this consumer first, then the given one.
        return Consumer$_CC.$default$andThen(this, consumer);
    }
}
