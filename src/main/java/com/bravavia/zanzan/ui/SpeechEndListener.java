package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

public final class SpeechEndListener implements Consumer {
    @Override
    public final void accept(Object obj) {
        // Forwards the Boolean result to ignoreCardSpeech; any other argument type throws
        // ClassCastException.
        ConversationView.ignoreCardSpeech((Boolean) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
