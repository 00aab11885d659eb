package com.torteren.study.android.apps.socialauth.scoring;

import org.joda.time.Duration;

/**
 * Constants that configure certain aspects of scoring.
 */
public class ScoringConfig {

  /** Contacts with recent activity will be considered. */
  static final Duration RECENT_CALL_THRESHOLD_IN_DAYS = Duration.standardDays(120);

  /** Call duraion is another signal in scoring. This is points for 1 second of any call. */
  static final double SCORE_POINTS_PER_CALL_DURATION_SECOND = 0.2;

  /** Multiplier for contacts with two-way communication. */
  static final double TWO_WAY_COMMUNICATION_BONUS = 5;

  /** Multiplier for contact names that match a special pattern. */
  static final double SPECIAL_NAME_MULTIPLIER_BONUS = 5;
}
