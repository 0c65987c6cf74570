/*
 * Lets a caller that only delivers a float reach a specific view and slot, by keeping both at
 * construction and sending every value to the static handler.
 */
package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

/**
 * Passes each value to EnglishGameView.applyProgress with the bound index.
 */
public final class IndexedValueConsumer implements Consumer<Float> {
  public final EnglishGameView target;
  public final int index;

  public IndexedValueConsumer(EnglishGameView target, int index) {
    this.target = target;
    this.index = index;
  }

  @Override
  public void accept(Float value) {
    EnglishGameView.applyProgress(target, index, value);
  }
}
