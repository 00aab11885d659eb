package com.torteren.study.android.apps.socialauth;

import android.content.res.Resources;

import com.torteren.study.android.apps.socialauth.datacollection.ContactWithCallLogAndSmsLogDataCollector;
import com.torteren.study.android.apps.socialauth.scoring.SumMultiplierScoringStrategy;

/**
 * The evaluators the screens use.
 */
public final class Evaluators {

  private Evaluators() {
    // Do not instantiate
  }

  /**
   * Scores each contact by its calls and SMS, with the multipliers of
   * {@link SumMultiplierScoringStrategy}.
   */
  public static Evaluator byNumberOfCallsAndSms(Resources res) {
    return new Evaluator(new ContactWithCallLogAndSmsLogDataCollector(),
        new SumMultiplierScoringStrategy(res));
  }
}
