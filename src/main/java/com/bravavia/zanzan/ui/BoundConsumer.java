/*
 * Turns a boolean completion callback into a call to StoryWorkshopView.onSourceFinished, passing
 * along the owner, source number and generation flag captured at construction.
 */
package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

public final class BoundConsumer implements Consumer<Boolean>
{
    public final StoryWorkshopView owner;
    public final int source;
    public final boolean generation;

    public BoundConsumer(StoryWorkshopView owner, int source, boolean generation)
    {
        this.owner = owner;
        this.source = source;
        this.generation = generation;
    }

    @Override
    public final void accept(Boolean result)
    {
        StoryWorkshopView.onSourceFinished(owner, source, generation, result);
    }
}
