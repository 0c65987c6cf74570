package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

/**
 * Passes the voice result to EnglishGameView.finishVoice, together with the id and the follow-up
 * action fixed here.
 */
public final class RunnableCallback implements Consumer<Boolean> {
    public final EnglishGameView owner;
    public final int id;
    public final Runnable action;

    public RunnableCallback(EnglishGameView owner, int id, Runnable action) {
        this.owner = owner;
        this.id = id;
        this.action = action;
    }

    @Override
    public void accept(Boolean success) {
        EnglishGameView.finishVoice(owner, id, action, success);
    }
}
