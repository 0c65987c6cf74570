/*
 * Binds a SocialStageView and three fixed arguments into a Consumer, so each value it accepts is
 * passed with them to SocialStageView.applyProgress.
 */
package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

public final class FloatConsumerAdapter implements Consumer {
    public final SocialStageView target;
    public final int index;
    public final Object payload;
    public final String key;

    public FloatConsumerAdapter(SocialStageView target, int index, Object payload, String key) {
        this.target = target;
        this.index = index;
        this.payload = payload;
        this.key = key;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // The argument is cast to Float, so any other type throws ClassCastException; a null
        // passes through as a null Float.
        SocialStageView.applyProgress(this.target, this.index, this.payload, this.key, (Float) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
