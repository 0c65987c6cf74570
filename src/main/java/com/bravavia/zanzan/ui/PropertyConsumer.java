package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

/**
 * A progress tick of a running action of a LanguageStageView (token vararg, state snapshot targetObj,
 * state text targetName); dropped once the action is stale. A non-Float argument throws
 * ClassCastException.
 */
public final class PropertyConsumer implements java.util.function.Consumer {
    public final LanguageStageView owner;
    public final int vararg;
    public final Object targetObj;
    public final String targetName;

    public PropertyConsumer(LanguageStageView lss, int id, Object obj, String str) {
        this.owner = lss;
        this.vararg = id;
        this.targetObj = obj;
        this.targetName = str;
    }

    @Override
    public final void accept(Object obj) {
        if (vararg != owner.token || !owner.canInteract() || targetObj != owner.currentState()
                || !targetName.equals(owner.currentState().toString())) return;
        owner.progress = (Float) obj;
        owner.board.invalidate();
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
