/*
 * Keeps an owner view, action number, target and phase fixed, and passes them along with each
 * progress value it receives to the static SafetyStageView.applyProgress.
 */
package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

// Forwards a float value to SafetyStageView.applyProgress.
public final class ValueConsumer implements Consumer<Float> {
    public final SafetyStageView owner; public final int action; public final Object target; public final String phase;
    public ValueConsumer(SafetyStageView owner, int action, Object target, String phase) { this.owner = owner; this.action = action; this.target = target; this.phase = phase; }
    @Override public void accept(Float progress) { SafetyStageView.applyProgress(owner, action, target, phase, progress); }
}
