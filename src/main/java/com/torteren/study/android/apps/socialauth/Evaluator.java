/*
 * Turns a device's contacts into scored contacts. A ContactDataCollector gathers each contact's
 * data. A ScoringStrategy then rates each contact. The result is one ContactScore per contact, in
 * the collector's order. ContactScore pairs the data with the numeric score, and
 * ContactDisplayManagementTask sorts and filters these pairs.
 */
package com.torteren.study.android.apps.socialauth;

import static com.google.common.base.Preconditions.checkNotNull;

import android.content.Context;

import com.google.common.collect.ImmutableList;
import com.google.common.labs.reflect.ValueType;
import com.torteren.study.android.apps.socialauth.datacollection.ContactData;
import com.torteren.study.android.apps.socialauth.datacollection.ContactDataCollector;
import com.torteren.study.android.apps.socialauth.scoring.ScoringStrategy;

/**
 * Scores every contact that a {@link ContactDataCollector} gathers with a {@link ScoringStrategy}.
 */
public class Evaluator {
  private final ContactDataCollector collector;
  private final ScoringStrategy scoringStrategy;

  public Evaluator(ContactDataCollector collector, ScoringStrategy scoringStrategy) {
    this.collector = checkNotNull(collector);
    this.scoringStrategy = checkNotNull(scoringStrategy);
  }

  /**
   * Returns one score per collected contact, in the collector's order.
   */
  public ImmutableList<ContactScore> evaluate(Context context) {
    ImmutableList.Builder<ContactScore> scores = ImmutableList.builder();
    // The collector is read once for each call to evaluate, so a second call sees the device data
    // as it is at that time.
    for (ContactData contact : collector.collectData(context)) {
      // The strategy returns a score object; only its numeric value is kept, next to the contact
      // it belongs to.
      scores.add(new ContactScore(contact, scoringStrategy.getScore(contact).getScore()));
    }
    return scores.build();
  }

  /**
   * A contact's data together with its score.
   */
  public static class ContactScore extends ValueType {
    private final ContactData contactData;
    /**
     * Any double is stored as is; zero and negative scores are kept here and dropped only when the
     * suggestions are built.
     */
    private final double score;

    public ContactScore(ContactData contactData, double score) {
      // A null contact fails here with a NullPointerException, not later while sorting.
      this.contactData = checkNotNull(contactData);
      this.score = score;
    }

    public ContactData getContactData() {
      return contactData;
    }

    public double getScore() {
      return score;
    }
  }
}
