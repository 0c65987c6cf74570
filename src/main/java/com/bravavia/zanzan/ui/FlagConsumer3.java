/*
 * Wraps SortVoicePresenter.onVoiceResult as a Consumer, binding a presenter and an index and
 * casting each accepted value to Boolean.
 */
package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

public final class FlagConsumer3 implements Consumer {
    public final SortVoicePresenter target;

    public final int index;

    public FlagConsumer3(final SortVoicePresenter target, final int index) {
        this.target = target;
        this.index = index;
    }

    @Override
    public final void accept(final Object o) {
        // A non-Boolean argument throws ClassCastException.
        SortVoicePresenter.onVoiceResult(this.target, this.index, (Boolean)o);
    }

    public Consumer andThen(final Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
