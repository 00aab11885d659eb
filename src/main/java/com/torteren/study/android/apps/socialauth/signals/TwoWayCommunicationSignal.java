/*
 * Reports whether a contact has communication in both directions: at least one incoming SMS or
 * incoming call of non-zero duration, and at least one outgoing SMS or outgoing call of non-zero
 * duration. The single shared instance is exposed as HAS_TWO_WAY_COMMUNICATION.
 */
package com.torteren.study.android.apps.socialauth.signals;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.torteren.study.android.apps.socialauth.datacollection.ContactData;
import com.torteren.study.android.apps.socialauth.queries.CallLogQuery;
import com.torteren.study.android.apps.socialauth.queries.SmsQuery;

import org.joda.time.Duration;

/**
 * Determines whether there is two-way communication with the contact. In other words
 * there is both incoming and outgoing communication (an SMS or a call of non-zero
 * duration) with this contact.
 */
public final class TwoWayCommunicationSignal extends SignalExtractor<Boolean> {

  private static final String SIGNAL_EXTRACTOR_NAME = "has_two_way_communication";

  public static final SignalExtractor<Boolean> HAS_TWO_WAY_COMMUNICATION =
      new TwoWayCommunicationSignal();

  private TwoWayCommunicationSignal() {
    super(SIGNAL_EXTRACTOR_NAME);
  }

  private Predicate<CallLogQuery.CallLogEntry> makeCallLogPredicate(
      final Predicate<CallLogQuery.CallLogEntry> typePredicate) {
    return new Predicate<CallLogQuery.CallLogEntry>() {
      @Override
      public boolean apply(CallLogQuery.CallLogEntry input) {
        // The type check runs first, and a logged call of zero duration does not count toward
        // either direction.
        return typePredicate.apply(input) && !input.getDuration().equals(Duration.ZERO);
      }
    };
  }

  @Override
  public Boolean extract(ContactData contact) {
    // Each side stops at its first match, and the outgoing side is skipped when the incoming side
    // is false; for example one incoming SMS plus one outgoing call of 0 s yields false.
    return
        (Iterables.any(contact.getSmsLog(), SmsQuery.SmsEntry.SmsType.INCOMING.predicate()) ||
            Iterables.any(contact.getCallLog(),
                makeCallLogPredicate(CallLogQuery.CallLogEntry.CallType.INCOMING.predicate())))
        &&
        (Iterables.any(contact.getSmsLog(), SmsQuery.SmsEntry.SmsType.OUTGOING.predicate()) ||
                Iterables.any(contact.getCallLog(),
                    makeCallLogPredicate(CallLogQuery.CallLogEntry.CallType.OUTGOING.predicate())));
  }
}
