package com.bravavia.zanzan.ui;

import java.util.function.Predicate;

/** Tests a drag payload against a story workshop view. */
public final class ItemPredicate implements Predicate<DragController.DragPayload> {
    /**
     * The decision itself is made by StoryWorkshopView.isStoryDragFor, against this workshop.
     */
    public final StoryWorkshopView filter;

    public ItemPredicate(StoryWorkshopView filter) {
        this.filter = filter;
    }

    @Override
    public boolean test(DragController.DragPayload payload) {
        return StoryWorkshopView.isStoryDragFor(filter, payload);
    }
}
