package com.bravavia.zanzan.ui;

import java.util.function.IntConsumer;

/**
 * Binds a controller so index callbacks go to ToggleController.selectCardAt.
 */
public final class BoundIntConsumer implements IntConsumer {

  public final ToggleController handler;

  public BoundIntConsumer(ToggleController handler) {
    this.handler = handler;
  }

  @Override
  public void accept(int index) {
    ToggleController.selectCardAt(handler, index);
  }
}
