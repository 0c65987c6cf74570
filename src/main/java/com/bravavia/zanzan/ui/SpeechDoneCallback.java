package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

/** Passes a speech result to TranslationValidator.onSpeechDone with the request, action, turn and person fixed when speech started. */
public final class SpeechDoneCallback implements Consumer<Boolean> {
    public final TranslationValidator view;
    public final int request, action, turn, person;

    public SpeechDoneCallback(TranslationValidator view, int request, int action, int turn, int person) {
        this.view = view; this.request = request; this.action = action; this.turn = turn; this.person = person;
    }

    @Override public void accept(Boolean completed) { TranslationValidator.onSpeechDone(view, request, action, turn, person, completed); }
}
