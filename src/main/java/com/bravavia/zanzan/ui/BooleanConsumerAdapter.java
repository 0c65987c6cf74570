package com.bravavia.zanzan.ui;

// Forwards each accepted Boolean, together with the held values, to BioLabGameView.onVoiceResult.
public final class BooleanConsumerAdapter implements java.util.function.Consumer<Boolean> {
    public final BioLabGameView target;
    public final int groupResId;
    public final boolean topic;
    public BooleanConsumerAdapter(BioLabGameView t, int g, boolean tp) { this.target = t; this.groupResId = g; this.topic = tp; }
    /**
     * Group id and topic flag are fixed at construction and passed unchanged with every result.
     */
    @Override public void accept(Boolean b) { BioLabGameView.onVoiceResult(target, groupResId, topic, b); }
}
