/*
 * Adapts CooperationState.applyProgress to a Consumer<Float>, passing the owner, index and answers
 * fixed at construction along with each progress value it receives.
 */
package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

import org.json.JSONArray;

public final class DelayedBoardUpdate implements Consumer<Float> {
  public final CooperationState owner;
  public final int index;
  public final JSONArray answers;

  public DelayedBoardUpdate(CooperationState owner, int index, JSONArray answers) {
    this.owner = owner;
    this.index = index;
    this.answers = answers;
  }

  @Override
  public final void accept(Float progress) {
    CooperationState.applyProgress(owner, index, answers, progress);
  }
}
