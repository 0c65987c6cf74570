/*
 * Binds one ExperimentWidget and a position at construction, so a single-argument Consumer
 * callback can reach the static onSpeechFinished handler with all three values.
 */
package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

/**
 * Forwards each flag, with owner and position, to ExperimentWidget.onSpeechFinished. A non-Boolean
 * argument throws ClassCastException.
 */
public final  class ExperimentSpeechDoneCallback   implements java.util.function.Consumer
{
    public final ExperimentWidget owner;
    public final int position;

    public ExperimentSpeechDoneCallback(final ExperimentWidget owner, final int position)
    {
        this.owner = owner;
        this.position = position;
    }
    @Override
    public  final  void accept(final Object flag)
    {
        ExperimentWidget.onSpeechFinished(this.owner, this.position, (Boolean) flag);
    }

    /**
     * Default composition: the returned consumer runs this forwarding first, then the given one.
     */
    public Consumer andThen(Consumer consumer)
    {
        return Consumer.super.andThen(consumer);
    }
}
