/*
 * Scores a contact by adding a count of its recent calls and SMS to points for recent call time,
 * then multiplying that sum by a fixed bonus when the display name matches a configured pattern
 * and again when there is two-way communication. Each step appends a line to the details list that
 * is returned with the total in a Score. Both recency signals share the same lookback window,
 * fixed when the strategy is constructed.
 */
package com.torteren.study.android.apps.socialauth.scoring;

import android.content.res.Resources;

import com.google.common.collect.ImmutableList;
import com.google.common.time.Clock;
import com.google.common.time.SystemClock;
import com.torteren.study.android.apps.socialauth.datacollection.ContactData;
import com.torteren.study.android.apps.socialauth.signals.NameMatchesPatternSignal;
import com.torteren.study.android.apps.socialauth.signals.RecentCallDurationSignal;
import com.torteren.study.android.apps.socialauth.signals.RecentContactSignal;
import com.torteren.study.android.apps.socialauth.signals.SignalExtractor;
import com.torteren.study.android.apps.socialauth.signals.TwoWayCommunicationSignal;

import org.joda.time.Duration;

/**
 * A scoring method which sums different signals and then applies multipliers in order to
 * compute a score for a contact.
 */
public class SumMultiplierScoringStrategy implements ScoringStrategy {

  private final SignalExtractor<Boolean> nameMatchesPatternSignal;
  private final RecentContactSignal recentCallsAndSmsSignal;
  private final RecentCallDurationSignal recentCallDurationSignal;

  public SumMultiplierScoringStrategy(Resources res) {
    this(res, new SystemClock());
  }

  /**
   * The clock is read once here, inside the two recency signals, so the window's end does not move
   * on later calls; passing a fixed Clock gives repeatable scores.
   */
  public SumMultiplierScoringStrategy(
      Resources res,
      Clock clock) {
    nameMatchesPatternSignal = new NameMatchesPatternSignal(res);
    recentCallsAndSmsSignal =
        new RecentContactSignal(ScoringConfig.RECENT_CALL_THRESHOLD_IN_DAYS, clock);
    recentCallDurationSignal =
        new RecentCallDurationSignal(ScoringConfig.RECENT_CALL_THRESHOLD_IN_DAYS, clock);
  }

  @Override
  public Score getScore(ContactData contact) {
    double score = 0d;
    ImmutableList.Builder<String> details = ImmutableList.builder();
    double recentCallSignalScore = recentCallsAndSmsSignal.extract(contact).doubleValue();
    score += recentCallSignalScore;
    details.add(recentCallsAndSmsSignal.getName() + ": " + recentCallSignalScore);

    Duration recentDuration = recentCallDurationSignal.extract(contact);
    // getStandardSeconds drops the millisecond part, so 50.9 s of recent calls adds 0.2 * 50 = 10
    // points; the detail line below shows the duration, not these points.
    score += ScoringConfig.SCORE_POINTS_PER_CALL_DURATION_SECOND *
        recentDuration.getStandardSeconds();
    details.add(recentCallDurationSignal.getName() + ": " + recentDuration);

    // If the name formatting matches a special pattern, multiply the score
    if (nameMatchesPatternSignal.extract(contact)) {
      score *= ScoringConfig.SPECIAL_NAME_MULTIPLIER_BONUS;
      details.add(nameMatchesPatternSignal.getName() + " multiplier: "
          + ScoringConfig.SPECIAL_NAME_MULTIPLIER_BONUS);
    }

    // If there is 2-way communication with this person, multiply the score
    if (TwoWayCommunicationSignal.HAS_TWO_WAY_COMMUNICATION.extract(contact)) {
      // The multipliers apply only after the sum, so a contact with no recent activity stays at 0;
      // for example 3 recent entries plus 50 s of calls give 13, then 65 with the name bonus and
      // 325 with this one.
      score *= ScoringConfig.TWO_WAY_COMMUNICATION_BONUS;
      details.add(TwoWayCommunicationSignal.HAS_TWO_WAY_COMMUNICATION.getName() + " multiplier: "
          + ScoringConfig.TWO_WAY_COMMUNICATION_BONUS);
    }

    return new Score(score, details.build());
  }
}
