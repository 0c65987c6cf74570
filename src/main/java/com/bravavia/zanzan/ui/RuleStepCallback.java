package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

// Forwards each step result to the owning WorkshopGameView.
public final class RuleStepCallback implements Consumer<Boolean> {
    public final WorkshopGameView owner;
    public final int index;
    public final Consumer<Boolean> callback;
    public final int mode;

    public RuleStepCallback(WorkshopGameView owner, int index, Consumer<Boolean> callback, int mode) {
        this.owner = owner;
        this.index = index;
        this.callback = callback;
        this.mode = mode;
    }

    @Override
    public void accept(Boolean result) {
        // mode is the action token of the chain; a newer action or a detach drops the result.
        if (mode != owner.actionCount || owner.detached) return;
        if (!result) callback.accept(false); else owner.speakRuleStep(index + 1, mode, callback);
    }
}
