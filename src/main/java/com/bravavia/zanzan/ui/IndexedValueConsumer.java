package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

/**
 * Passes each value to LevelUpdater.applyProgress with the bound index.
 */
public final class IndexedValueConsumer implements Consumer<Float> {
  public final LevelUpdater target;
  public final int index;

  public IndexedValueConsumer(LevelUpdater target, int index) {
    this.target = target;
    this.index = index;
  }

  @Override
  public void accept(Float value) {
    LevelUpdater.applyProgress(target, index, value);
  }
}
