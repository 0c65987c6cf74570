package com.bravavia.zanzan.ui;

// Forwards each accepted int to GameExperienceView.setMaterialSlotIfEnabled for the held view.
public final class IntConsumerAdapter implements java.util.function.IntConsumer {
    public final GameExperienceView target;
    public IntConsumerAdapter(GameExperienceView t) { this.target = t; }
    /**
     * The static helper gets the held view on every call, so one adapter always targets one view.
     */
    @Override public void accept(int value) { GameExperienceView.setMaterialSlotIfEnabled(target, value); }
}
