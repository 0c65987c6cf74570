package com.bravavia.zanzan.ui;

import android.content.Context;

import java.util.function.Consumer;

public final class TranslatorSpeechEngine implements WorkshopGameView.SpeechEngine {
    public final Translator translator;
    public boolean closed;

    public TranslatorSpeechEngine(Context context) {
        this.translator = new Translator(context);
    }

    @Override
    public void speak(String text, Consumer<Boolean> callback) {
        // Once closed, every request is answered false at once and never reaches the translator.
        if (closed) {
            callback.accept(false);
            return;
        }
        translator.playVoiceWithResult(text, "zh", callback);
    }

    @Override
    public void close() {
        closed = true;
        translator.onFocusLost();
    }

    @Override
    public void stop() {
        // Unlike close(), this leaves the engine usable for later speak calls.
        translator.onFocusLost();
    }
}
