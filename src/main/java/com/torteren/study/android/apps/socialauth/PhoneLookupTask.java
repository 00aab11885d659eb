/*
 * Builds, off the UI thread, the list of contacts the user picked, each paired with its phone
 * numbers and evaluator score, plus counts comparing those picks with the suggested contacts.
 * doInBackground loads every raw phone row, groups the rows by contact id, scores contacts with
 * the Evaluator, and keeps only scored contacts whose lookup key is in the first passed list.
 * onPostExecute then hands the resulting PhoneLookupAnswer to the listener on the UI thread. The
 * context, evaluator and listener are fixed at construction and must be non-null.
 */
package com.torteren.study.android.apps.socialauth;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.ImmutableSet.copyOf;
import static com.google.common.collect.Multimaps.index;
import static com.torteren.study.android.apps.socialauth.ContactDisplayManagementTask.getSortedContactDetails;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;
import com.google.common.labs.reflect.ValueType;
import com.torteren.study.android.apps.socialauth.Evaluator.ContactScore;
import com.torteren.study.android.apps.socialauth.PhoneLookupTask.PhoneLookupAnswer;
import com.torteren.study.android.apps.socialauth.queries.ContactDetailsQuery.ContactDetails;
import com.torteren.study.android.apps.socialauth.queries.RawContactPhoneQuery;
import com.torteren.study.android.apps.socialauth.queries.RawContactPhoneQuery.RawContactPhone;

import java.util.Collection;
import java.util.List;

/**
 * The Task that looks for all the data needed to figure out which contact has
 * which phone number
 */
public class PhoneLookupTask
    extends AsyncTask<ImmutableList<String>, Void, PhoneLookupAnswer> {
  private final Context context;
  private final Evaluator evaluator;
  // The listener that notifies that we're done.
  private final PhoneLookupTaskListener listener;
  private static final String TAG = "PhoneLookupTask";

  /**
   * a verbose definition of the present contact
   */
  public static class PresentableContact extends ValueType {
    private final ContactScore score;
    private final ImmutableList<RawContactPhone> phoneNumbers;

    public PresentableContact(ContactScore score,
                              Collection<RawContactPhone> phoneNumbers) {
      this.score = checkNotNull(score);
      this.phoneNumbers = ImmutableList.copyOf(checkNotNull(phoneNumbers));
    }

    public ContactScore getContactScore() {
      return score;
    }

    /**
     * @return the phone number that is considered to be the default phone
     *         number for this contact.
     */
    public Optional<RawContactPhone> getPreferredPhoneNumber() {
      // An empty list yields absent rather than a fallback, so callers must handle contacts with
      // no stored number.
      if (phoneNumbers.size() == 0) {
        Log.e(TAG, "Contact does not have any phone numbers.");
        return Optional.absent();
      }
      // The first number flagged super-primary wins; if none is flagged, the first number in list
      // order is returned, so two unflagged numbers give the first one.
      for (RawContactPhone phoneNumber : phoneNumbers) {
        if (phoneNumber.getIsSuperPrimary()) {
          return Optional.of(phoneNumber);
        }
      }
      Log.e(TAG, "Cannot find default phone number for this contact. ");
      return Optional.of(phoneNumbers.get(0));
    }
  }

  /**
   * A interface responsible for handling
   * task completion
   */
  public interface PhoneLookupTaskListener {
    /**
     * Notifies that the task has completed. */
    public void onPhoneLookupTaskComplete(PhoneLookupAnswer result);
  }

  /**
   * The answer data holder for the {@link PhoneLookupTask} task.
   */
  public static class PhoneLookupAnswer {
    private ImmutableList<PresentableContact> contacts;
    /**
     * Size of the list from getSortedContactDetails, while suggestedAndSelected counts the chosen
     * contacts that are also found in that list.
     */
    private int totalSuggested;
    private int suggestedAndSelected;

    public PhoneLookupAnswer(ImmutableList<PresentableContact> contacts,
        int totalSuggested, int suggestedAndSelected) {
      this.contacts = checkNotNull(contacts);
      this.totalSuggested = totalSuggested;
      this.suggestedAndSelected = suggestedAndSelected;
    }
    public ImmutableList<PresentableContact> getContacts() {
      return contacts;
    }
    public int getTotalSuggested() {
      return totalSuggested;
    }
    public int getSuggestedAndSelected() {
      return suggestedAndSelected;
    }
  }

  /**
   * @param listener to be notified when data is available.
   * @param evaluator that does the evaluation of contacts. Unchangable.
   * @param context to be used to fetch data.
   */
  public PhoneLookupTask(Context context,
      Evaluator evaluator,
      PhoneLookupTaskListener listener) {
    this.context = checkNotNull(context);
    this.listener = checkNotNull(listener);
    this.evaluator = checkNotNull(evaluator);
  }

  @Override
  protected PhoneLookupAnswer doInBackground(ImmutableList<String>...
      stringLists) {
    // Loads phone rows for all contacts in one query instead of querying per selected contact.
    ImmutableList<RawContactPhone> allPhoneNumbers =
        new RawContactPhoneQuery().execute(context);
    // Index groups each phone row under its contact id, so a contact with three numbers maps to
    // three rows, and get on a contact with none returns an empty collection, which
    // PresentableContact accepts.
    Multimap<Long, RawContactPhone> phoneNumbers = index(allPhoneNumbers,
        new Function<RawContactPhone, Long>() {
          @Override
          public Long apply(RawContactPhone input) {
            return input.getContactId();
          }
        });
    // Only the first list is read, and the set makes each contains check a hash lookup and drops
    // duplicate keys.
    ImmutableSet<String> lookupKeys = copyOf(stringLists[0]);
    int suggestedAndSelected = 0;
    ImmutableList<ContactScore> contactScores =
        evaluator.evaluate(context);
    // The suggested list is derived from the same scores, so both counts come from one evaluation.
    List<ContactDetails> suggestedContacts =
        getSortedContactDetails(contactScores);
    ImmutableList.Builder<PresentableContact> returnValueBuilder =
        ImmutableList.builder();
    // Iterating over the scores keeps the evaluator's order in the result, and selected keys with
    // no matching score are left out.
    for (ContactScore score : contactScores) {
      ContactDetails details = score.getContactData().getContactDetails();
      if (lookupKeys.contains(details.getLookupKey())) {
        returnValueBuilder.add(new PresentableContact(score,
            phoneNumbers.get(details.getContactId())));
        // Relies on ContactDetails equality; with 5 suggested and 3 selected of which 2 are
        // suggested, the answer holds 3 contacts, totalSuggested 5 and suggestedAndSelected 2.
        if (suggestedContacts.contains(details)) {
          suggestedAndSelected++;
        }
      }
    }
    return new PhoneLookupAnswer(returnValueBuilder.build(),
        suggestedContacts.size(), suggestedAndSelected);
  }

  @Override
  protected void onPostExecute(PhoneLookupAnswer outputData) {
    super.onPostExecute(outputData);
    // Runs on the UI thread, so the listener may touch views directly.
    listener.onPhoneLookupTaskComplete(outputData);
  }
}
