package com.torteren.study.android.apps.socialauth;

import static com.google.common.base.Preconditions.checkNotNull;

import android.content.Context;
import android.os.AsyncTask;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;
import com.torteren.study.android.apps.socialauth.Evaluator.ContactScore;
import com.torteren.study.android.apps.socialauth.queries.ContactDetailsQuery.ContactDetails;

/**
 * The Task that finds the contacts to suggest.
 */
public class ContactDisplayManagementTask
    extends AsyncTask<Void, Void, ImmutableList<ContactDetails>> {
  private final Context context;
  private final Evaluator evaluator;
  // The listener that notifies that we're done.
  private final ContactDisplayManagementTaskListener listener;

  private static final Ordering<ContactScore> BY_SCORE_DESCENDING = new Ordering<ContactScore>() {
    @Override
    public int compare(ContactScore left, ContactScore right) {
      return Double.compare(right.getScore(), left.getScore());
    }
  };

  /**
   * A interface responsible for handling
   * task completion
   */
  public interface ContactDisplayManagementTaskListener {
    /**
     * Notifies that the task has completed. */
    public void onContactDisplayManagementTaskComplete(ImmutableList<ContactDetails> result);
  }

  public ContactDisplayManagementTask(Context context,
      Evaluator evaluator,
      ContactDisplayManagementTaskListener listener) {
    this.context = checkNotNull(context);
    this.evaluator = checkNotNull(evaluator);
    this.listener = checkNotNull(listener);
  }

  @Override
  protected ImmutableList<ContactDetails> doInBackground(Void... unused) {
    return getSortedContactDetails(evaluator.evaluate(context));
  }

  @Override
  protected void onPostExecute(ImmutableList<ContactDetails> outputData) {
    super.onPostExecute(outputData);
    listener.onContactDisplayManagementTaskComplete(outputData);
  }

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
