/*
 * Adapts a Consumer callback: each accepted value is cast to Float and passed, together with the
 * bound view, index and JSON array, to ProposalDraftView.applyProgress.
 */
package com.bravavia.zanzan.ui;

import org.json.JSONArray;

public final class BoundFloatConsumer implements java.util.function.Consumer {
  public final ProposalDraftView target;
  public final int index;
  public final JSONArray array;

  public BoundFloatConsumer(ProposalDraftView target, int index, JSONArray array) {
    this.target = target;
    this.index = index;
    this.array = array;
  }

  @Override
  public final void accept(Object value) {
    ProposalDraftView.applyProgress(target, index, array, (Float) value);
  }
}
