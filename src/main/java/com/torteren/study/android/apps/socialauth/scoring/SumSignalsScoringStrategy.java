/*
 * Scores a contact as the plain sum of several numeric signals, recording one detail line per
 * signal in the order given. Instances exist only as the two constants, since the constructor is
 * private.
 */
package com.torteren.study.android.apps.socialauth.scoring;

import com.google.common.collect.ImmutableList;
import com.torteren.study.android.apps.socialauth.datacollection.ContactData;
import com.torteren.study.android.apps.socialauth.signals.SignalExtractor;

/**
 * A scoring method which uses a sum of different signals in order to compute a score for
 * a contact.
 */
public class SumSignalsScoringStrategy implements ScoringStrategy {

  /**
   * Sums all three call types plus received and sent SMS; for example 2 incoming, 1 outgoing and 0
   * missed calls with 4 received and 3 sent messages score 10.
   */
  public static final SumSignalsScoringStrategy NUMBER_OF_CALLS_AND_SMS =
      new SumSignalsScoringStrategy(
          SignalExtractor.NUMBER_OF_INCOMING_CALLS,
          SignalExtractor.NUMBER_OF_OUTGOING_CALLS,
          SignalExtractor.NUMBER_OF_MISSED_CALLS,
          SignalExtractor.NUMBER_OF_INCOMING_SMS,
          SignalExtractor.NUMBER_OF_OUTGOING_SMS);

  public static final SumSignalsScoringStrategy NUMBER_OF_CALLS =
      new SumSignalsScoringStrategy(
          SignalExtractor.NUMBER_OF_INCOMING_CALLS,
          SignalExtractor.NUMBER_OF_OUTGOING_CALLS,
          SignalExtractor.NUMBER_OF_MISSED_CALLS);


  private final SignalExtractor<? extends Number>[] signalExtractors;

  private SumSignalsScoringStrategy(SignalExtractor<? extends Number>... signalExtractors) {
    this.signalExtractors = signalExtractors;
  }

  @Override
  public Score getScore(ContactData contactWithPhoneNumber) {
    double score = 0d;
    ImmutableList.Builder<String> details = ImmutableList.builder();
    // Each value is widened to double so any Number subtype can be added, which is why detail
    // values print with a decimal point, such as 2.0.
    for (SignalExtractor<? extends Number> extractor : signalExtractors) {
      double signalScore = extractor.extract(contactWithPhoneNumber).doubleValue();
      score += signalScore;
      details.add(extractor.getName() + ": " + signalScore);
    }
    return new Score(score, details.build());
  }
}
