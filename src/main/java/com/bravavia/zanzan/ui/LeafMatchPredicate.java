package com.bravavia.zanzan.ui;

import java.util.function.Predicate;

import org.json.JSONArray;

/**
 * Binds owner, answers and indices so CloudSyncEngine.packRecord can serve as a Predicate over
 * progress rows.
 */
public final class LeafMatchPredicate implements Predicate<ProgressDatabase.ProgressRow> {
  public final CloudSyncEngine owner;
  public final JSONArray answers;
  public final int[] indices;

  public LeafMatchPredicate(CloudSyncEngine owner, JSONArray answers, int[] indices) {
    this.owner = owner;
    this.answers = answers;
    this.indices = indices;
  }

  @Override
  public final boolean test(ProgressDatabase.ProgressRow row) {
    return CloudSyncEngine.packRecord(owner, answers, indices, row);
  }
}
