package com.torteren.study.android.apps.socialauth.scoring;

import com.torteren.study.android.apps.socialauth.datacollection.ContactData;

/**
 * Interface for classes that are able to generate a score for a given
 * {@link ContactData}.
 */
public interface ScoringStrategy {

  /**
   * Gets a Score based on the given contact's data.
   */
  Score getScore(ContactData contact);
}
