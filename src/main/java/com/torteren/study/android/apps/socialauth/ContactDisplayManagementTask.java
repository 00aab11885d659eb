package com.torteren.study.android.apps.socialauth;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;
import com.torteren.study.android.apps.socialauth.Evaluator.ContactScore;
import com.torteren.study.android.apps.socialauth.queries.ContactDetailsQuery.ContactDetails;

/**
 * Finds the contacts to suggest.
 */
public class ContactDisplayManagementTask {

  private static final Ordering<ContactScore> BY_SCORE_DESCENDING = new Ordering<ContactScore>() {
    @Override
    public int compare(ContactScore left, ContactScore right) {
      return Double.compare(right.getScore(), left.getScore());
    }
  };

  /**
   * Returns the suggested contacts: those scoring above zero, highest score first. Equal scores
   * keep the order they came in.
   */
  public static ImmutableList<ContactDetails> getSortedContactDetails(
      ImmutableList<ContactScore> contactScores) {
    ImmutableList.Builder<ContactDetails> suggested = ImmutableList.builder();
    for (ContactScore score : BY_SCORE_DESCENDING.sortedCopy(contactScores)) {
      if (score.getScore() > 0) {
        suggested.add(score.getContactData().getContactDetails());
      }
    }
    return suggested.build();
  }
}
