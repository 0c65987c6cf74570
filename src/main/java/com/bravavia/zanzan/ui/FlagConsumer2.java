package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

/** Passes the completion flag, with the captured index, to the screen. */
public final class FlagConsumer2 implements Consumer<Boolean> {
    public final AudioRoundScreen screen;
    public final int index;

    public FlagConsumer2(AudioRoundScreen screen, int index) {
        this.screen = screen;
        this.index = index;
    }

    /**
     * Forwards the flag with the index fixed at construction.
     */
    @Override
    public void accept(Boolean completed) {
        AudioRoundScreen.onAudioFinished(screen, index, completed);
    }
}
