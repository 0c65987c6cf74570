package com.bravavia.zanzan.ui;

import java.util.function.IntConsumer;

/**
 * Binds a game view so index callbacks go to BioLabGameView.selectCardAt.
 */
public final class BoundIntConsumer implements IntConsumer {

  public final BioLabGameView handler;

  public BoundIntConsumer(BioLabGameView handler) {
    this.handler = handler;
  }

  @Override
  public void accept(int index) {
    BioLabGameView.selectCardAt(handler, index);
  }
}
