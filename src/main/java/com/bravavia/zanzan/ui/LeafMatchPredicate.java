package com.bravavia.zanzan.ui;

import java.util.function.Predicate;

import org.json.JSONArray;

/**
 * Binds owner, answers and indices so AnswerMatcher.packRecord can serve as a Predicate over
 * progress rows.
 */
public final class LeafMatchPredicate implements Predicate<LeafCatalog.ProgressRow> {
  public final AnswerMatcher owner;
  public final JSONArray answers;
  public final int[] indices;

  public LeafMatchPredicate(AnswerMatcher owner, JSONArray answers, int[] indices) {
    this.owner = owner;
    this.answers = answers;
    this.indices = indices;
  }

  @Override
  public final boolean test(LeafCatalog.ProgressRow row) {
    return AnswerMatcher.packRecord(owner, answers, indices, row);
  }
}
