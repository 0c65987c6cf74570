/*
 * Callback that sends each Boolean it receives, together with the view, index and flag given at
 * construction, to WordWorkshopView.onSpeechResult; a non-Boolean argument throws
 * ClassCastException.
 */
package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

public final class FlagSetterConsumer implements java.util.function.Consumer {
    public final WordWorkshopView owner;
    public final int flagIndex;
    public final boolean flag;

    public FlagSetterConsumer(WordWorkshopView wwv, int i, boolean z) {
        this.owner = wwv;
        this.flagIndex = i;
        this.flag = z;
    }

    @Override
    public final void accept(Object obj) {
        WordWorkshopView.onSpeechResult(this.owner, this.flagIndex, this.flag, (Boolean) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
