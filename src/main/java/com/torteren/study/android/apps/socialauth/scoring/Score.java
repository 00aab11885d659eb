package com.torteren.study.android.apps.socialauth.scoring;

import com.google.common.collect.ImmutableList;
import com.google.common.labs.reflect.ValueType;

/**
 * Represents a Score for a {@code ContactData}, along with details on how it was computed.
 */
public class Score extends ValueType {

  private final double score;
  private final ImmutableList<String> details;

  /**
   * Score and details are stored as passed in; the shown strategies add one "name: value" line per
   * signal or multiplier applied.
   */
  public Score(double score, ImmutableList<String> details) {
    this.score = score;
    this.details = details;
  }

  public double getScore() {
    return score;
  }

  public ImmutableList<String> getDetails() {
    return details;
  }
}
