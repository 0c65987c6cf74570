/*
 * Adapts ItemFilter.isDragValid to a Predicate: each candidate is cast to
 * DragController.DragPayload and checked against the bound owner filter.
 */
package com.bravavia.zanzan.ui;

public final class ItemFilterPredicate implements java.util.function.Predicate {
  public final ItemFilter owner;

  public ItemFilterPredicate(ItemFilter owner) {
    this.owner = owner;
  }

  @Override
  public final boolean test(Object candidate) {
    return ItemFilter.isDragValid(owner, (DragController.DragPayload) candidate);
  }
}
