/*
 * Defines the common shape of a named signal: a subclass turns one ContactData into a value of
 * type T, and the name labels that value in score details. The two nested counters tally call log
 * or SMS entries of a single type over the whole log, with no time limit, and the static constants
 * provide one shared instance per type.
 */
package com.torteren.study.android.apps.socialauth.signals;

import com.google.common.collect.Iterables;
import com.torteren.study.android.apps.socialauth.datacollection.ContactData;
import com.torteren.study.android.apps.socialauth.queries.CallLogQuery;
import com.torteren.study.android.apps.socialauth.queries.SmsQuery;

/**
 * Base class for classes which extract signals from contacts.
 */
public abstract class SignalExtractor<T> {

  /**
   * These instances hold only a final type and name and no per-contact state, so the same instance
   * is reused for every contact.
   */
  public final static SignalExtractor<Integer> NUMBER_OF_INCOMING_CALLS =
      new CallLogSignalExtractor(CallLogQuery.CallLogEntry.CallType.INCOMING);
  public final static SignalExtractor<Integer> NUMBER_OF_OUTGOING_CALLS =
      new CallLogSignalExtractor(CallLogQuery.CallLogEntry.CallType.OUTGOING);
  public final static SignalExtractor<Integer> NUMBER_OF_MISSED_CALLS =
      new CallLogSignalExtractor(CallLogQuery.CallLogEntry.CallType.MISSED);

  public final static SignalExtractor<Integer> NUMBER_OF_INCOMING_SMS =
      new SmsLogSignalExtractor(SmsQuery.SmsEntry.SmsType.INCOMING);
  public final static SignalExtractor<Integer> NUMBER_OF_OUTGOING_SMS =
      new SmsLogSignalExtractor(SmsQuery.SmsEntry.SmsType.OUTGOING);

  private final String name;

  public SignalExtractor(String signalName) {
    this.name = signalName;
  }

  public String getName() {
    return name;
  }

  public abstract T extract(ContactData input);

  private static final class CallLogSignalExtractor extends SignalExtractor<Integer> {
    private final CallLogQuery.CallLogEntry.CallType callType;

    private CallLogSignalExtractor(CallLogQuery.CallLogEntry.CallType callType) {
      // The name comes from the enum constant's toString, so renaming a constant changes the label
      // shown in score details.
      super(callType + "_calls");
      this.callType = callType;
    }

    /**
     * Gets the number of calls of the given type with a contact.
     */
    @Override
    public Integer extract(ContactData phoneDetails) {
      // Iterables.filter is lazy, so the log is walked once, when size counts the matching
      // entries.
      return Iterables.size(Iterables.filter(phoneDetails.getCallLog(), callType.predicate()));
    }
  }

  private static final class SmsLogSignalExtractor extends SignalExtractor<Integer> {
    private final SmsQuery.SmsEntry.SmsType smsType;

    private SmsLogSignalExtractor(SmsQuery.SmsEntry.SmsType smsType) {
      super(smsType + "_sms");
      this.smsType = smsType;
    }

    @Override
    public Integer extract(ContactData input) {
      return Iterables.size(Iterables.filter(input.getSmsLog(), smsType.predicate()));
    }
  }
}
