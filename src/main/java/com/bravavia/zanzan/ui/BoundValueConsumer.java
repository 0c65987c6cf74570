/*
 * Wraps one BoardUpdater call as a Consumer<Float>, so each highlight value it receives reaches
 * onHighlightChanged together with the fixed target, index and values.
 */
package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

import org.json.JSONArray;

public final class BoundValueConsumer implements Consumer<Float> {
  public final BoardUpdater target;
  public final int index;
  public final JSONArray values;

  public BoundValueConsumer(BoardUpdater target, int index, JSONArray values) {
    this.target = target;
    this.index = index;
    this.values = values;
  }

  @Override
  public void accept(Float highlight) {
    BoardUpdater.onHighlightChanged(target, index, values, highlight);
  }
}
