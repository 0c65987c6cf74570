/*
 * Binds a run token to progress callbacks, so onProgressUpdate can ignore values coming from
 * superseded animation runs.
 */
package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

/** Forwards animation progress to its GameExperienceView. */
public final class ProgressConsumer implements Consumer<Float> {
  public final GameExperienceView owner;
  public final int token;

  public ProgressConsumer(GameExperienceView owner, int token) {
    this.owner = owner;
    this.token = token;
  }

  @Override
  public void accept(Float progress) {
    GameExperienceView.onProgressUpdate(owner, token, progress);
  }
}
