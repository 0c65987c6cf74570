package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Adapts a Boolean completion to Speech.handleAnswerSpeech, passing along the question index,
 * count, payload and mode fixed at construction.
 */
public final class QuestionCallback implements Consumer<Boolean> {
    public final Speech owner;
    public final int index, count, mode;
    public final JSONObject payload;

    public QuestionCallback(Speech owner, int index, int count, JSONObject payload, int mode) {
        this.owner = owner;
        this.index = index;
        this.count = count;
        this.payload = payload;
        this.mode = mode;
    }

    @Override
    public void accept(Boolean finished) {
        Speech.handleAnswerSpeech(owner, index, count, payload, mode, finished);
    }
}
