package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

/**
 * Holds the arguments for LanguageStageView.applyFloat and passes each Float to it. A non-Float
 * argument throws ClassCastException.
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
        LanguageStageView.applyFloat(this.owner, this.vararg, this.targetObj, this.targetName, (Float) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
