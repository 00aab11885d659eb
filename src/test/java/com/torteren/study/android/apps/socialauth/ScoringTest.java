/*
 * Tests the scoring path with a fixed clock so that "recent" is deterministic. The helper methods
 * build call and SMS entries a given number of days before NOW. Each signal is checked on its own
 * first. The strategies that combine the signals come next. The last test runs the whole path:
 * device data goes through the evaluator into the sorted suggestions.
 */
package com.torteren.study.android.apps.socialauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.provider.CallLog.Calls;
import android.provider.Telephony.Sms;

import com.google.common.collect.ImmutableList;
import com.google.common.time.Clock;
import com.torteren.study.android.apps.socialauth.Evaluator.ContactScore;
import com.torteren.study.android.apps.socialauth.datacollection.ContactData;
import com.torteren.study.android.apps.socialauth.queries.CallLogQuery.CallLogEntry;
import com.torteren.study.android.apps.socialauth.queries.ContactDetailsQuery.ContactDetails;
import com.torteren.study.android.apps.socialauth.queries.SmsQuery.SmsEntry;
import com.torteren.study.android.apps.socialauth.scoring.SumMultiplierScoringStrategy;
import com.torteren.study.android.apps.socialauth.scoring.SumSignalsScoringStrategy;
import com.torteren.study.android.apps.socialauth.signals.NameMatchesPatternSignal;
import com.torteren.study.android.apps.socialauth.signals.RecentCallDurationSignal;
import com.torteren.study.android.apps.socialauth.signals.RecentContactSignal;
import com.torteren.study.android.apps.socialauth.signals.TwoWayCommunicationSignal;
import com.torteren.study.android.apps.socialauth.stubs.DeviceDataProvider;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScoringTest {
  /**
   * A fixed instant that all entry ages are measured from.
   */
  private static final Instant NOW = new Instant(1_800_000_000_000L);
  private static final Clock CLOCK = () -> NOW;
  /**
   * A 120-day window; an entry exactly 120 days old sits on the cutoff.
   */
  private static final Duration WINDOW = Duration.standardDays(120);
  private final Resources res = RuntimeEnvironment.getApplication().getResources();

  /**
   * Every entry uses the same number; only type, age and duration vary.
   */
  private static CallLogEntry call(int type, long daysAgo, long seconds) {
    return new CallLogEntry(type, NOW.minus(Duration.standardDays(daysAgo)),
        Duration.standardSeconds(seconds), "555");
  }

  private static SmsEntry sms(int type, long daysAgo) {
    return new SmsEntry(NOW.minus(Duration.standardDays(daysAgo)), type, "555");
  }

  private static ContactData contact(String name, ImmutableList<CallLogEntry> calls,
      ImmutableList<SmsEntry> sms) {
    // All test contacts share an id and a lookup key; only the name and the logs differ.
    return new ContactData.Builder(new ContactDetails(1, name, "k"))
        .setCallLog(calls).setSmsLog(sms).build();
  }

  @Test
  public void recentSignalsTakeOnlyEntriesStrictlyAfterTheCutoff() {
    ContactData data = contact("Ann",
        ImmutableList.of(call(Calls.INCOMING_TYPE, 10, 30), call(Calls.MISSED_TYPE, 5, 0),
            call(Calls.OUTGOING_TYPE, 120, 100)),
        ImmutableList.of(sms(Sms.MESSAGE_TYPE_INBOX, 119), sms(Sms.MESSAGE_TYPE_SENT, 200)));

    // Counted are the incoming call (10 days), the missed call (5 days) and the inbox SMS (119
    // days), which makes 3. The outgoing call at exactly 120 days and the SMS at 200 days are not
    // after the cutoff.
    assertEquals(Integer.valueOf(3), new RecentContactSignal(WINDOW, CLOCK).extract(data));
    // Only the 30 s incoming call is both recent and non-zero; the 100 s outgoing call lies on the
    // cutoff.
    assertEquals(Duration.standardSeconds(30),
        new RecentCallDurationSignal(WINDOW, CLOCK).extract(data));
  }

  @Test
  public void twoWayNeedsBothDirectionsWithoutMissedOrSilentCalls() {
    ImmutableList<SmsEntry> noSms = ImmutableList.of();
    ImmutableList<CallLogEntry> noCalls = ImmutableList.of();
    // An outgoing call plus a received SMS is two-way, even though the call is 300 days old.
    assertTrue(TwoWayCommunicationSignal.HAS_TWO_WAY_COMMUNICATION.extract(contact("Ann",
        ImmutableList.of(call(Calls.OUTGOING_TYPE, 300, 30)),
        ImmutableList.of(sms(Sms.MESSAGE_TYPE_INBOX, 1)))));
    // A zero-second outgoing call does not count as the outgoing side.
    assertFalse(TwoWayCommunicationSignal.HAS_TWO_WAY_COMMUNICATION.extract(contact("Ann",
        ImmutableList.of(call(Calls.INCOMING_TYPE, 1, 30), call(Calls.OUTGOING_TYPE, 1, 0)),
        noSms)));
    // A missed call does not count as the incoming side.
    assertFalse(TwoWayCommunicationSignal.HAS_TWO_WAY_COMMUNICATION.extract(contact("Ann",
        ImmutableList.of(call(Calls.MISSED_TYPE, 1, 30)),
        ImmutableList.of(sms(Sms.MESSAGE_TYPE_SENT, 1)))));
    // A sent SMS alone covers only one direction.
    assertFalse(TwoWayCommunicationSignal.HAS_TWO_WAY_COMMUNICATION.extract(
        contact("Ann", noCalls, ImmutableList.of(sms(Sms.MESSAGE_TYPE_SENT, 1)))));
  }

  @Test
  public void nameSignalMatchesListedWordsIgnoringCase() {
    NameMatchesPatternSignal signal = new NameMatchesPatternSignal(res);
    ImmutableList<CallLogEntry> noCalls = ImmutableList.of();
    ImmutableList<SmsEntry> noSms = ImmutableList.of();
    // The match ignores case and may hit any word of the name; "Momo" fails because the whole word
    // has to match.
    assertTrue(signal.extract(contact("MOM", noCalls, noSms)));
    assertTrue(signal.extract(contact("Jo Dad", noCalls, noSms)));
    assertFalse(signal.extract(contact("Momo", noCalls, noSms)));
  }

  @Test
  public void sumSignalsCountsEachTypeOfEveryAge() {
    ContactData data = contact("Ann",
        ImmutableList.of(call(Calls.INCOMING_TYPE, 1, 10), call(Calls.INCOMING_TYPE, 900, 10),
            call(Calls.MISSED_TYPE, 1, 0), call(Calls.VOICEMAIL_TYPE, 1, 5)),
        ImmutableList.of(sms(Sms.MESSAGE_TYPE_SENT, 900)));

    // Four calls and one SMS are given, yet the totals are 4 and 3, so exactly one of the calls is
    // counted by neither strategy.
    assertEquals(4.0, SumSignalsScoringStrategy.NUMBER_OF_CALLS_AND_SMS.getScore(data)
        .getScore(), 0);
    assertEquals(3.0, SumSignalsScoringStrategy.NUMBER_OF_CALLS.getScore(data).getScore(), 0);
  }

  @Test
  public void sumMultiplierAddsRecentCountAndSecondsThenMultiplies() {
    // Built with the fixed clock so that the 2-day call is recent and the 200-day call is not.
    SumMultiplierScoringStrategy strategy = new SumMultiplierScoringStrategy(res, CLOCK);
    ImmutableList<CallLogEntry> calls =
        ImmutableList.of(call(Calls.OUTGOING_TYPE, 2, 90), call(Calls.INCOMING_TYPE, 200, 100));
    ImmutableList<SmsEntry> sms = ImmutableList.of(sms(Sms.MESSAGE_TYPE_INBOX, 1));
    ImmutableList<SmsEntry> noSms = ImmutableList.of();

    // 2 recent entries + 0.2 * 90 s = 20, times 5 for the name, times 5 for two-way.
    assertEquals(500.0, strategy.getScore(contact("Mom", calls, sms)).getScore(), 1e-9);
    // Same logs with no matching name: 20 times 5 for two-way.
    assertEquals(100.0, strategy.getScore(contact("Bob", calls, sms)).getScore(), 1e-9);
    // The old incoming call is outside the window but still counts as two-way: 19 * 5.
    assertEquals(95.0, strategy.getScore(contact("Bob", calls, noSms)).getScore(), 1e-9);
    // With no recent entries the sum is 0, so the multipliers for the name cannot raise it.
    assertEquals(0.0, strategy.getScore(contact("Mom",
        ImmutableList.of(call(Calls.INCOMING_TYPE, 200, 100)), noSms)).getScore(), 0);
  }

  @Test
  public void evaluatorScoresCollectedContactsAndSuggestsThoseAboveZero() {
    // The evaluator built below takes no test clock, so the call times are placed relative to the
    // real current time.
    long now = new Instant().getMillis();
    long day = Duration.standardDays(1).getMillis();
    // One phone per contact. Ann's only call is 400 days old. Bob has one incoming call. Dad has
    // an outgoing call and a received SMS.
    DeviceDataProvider.install()
        .contact(1, "Ann", "k1").contact(2, "Bob", "k2").contact(3, "Dad", "k3")
        .phone(1, "555-0001", true).phone(2, "555-0002", true).phone(3, "555-0003", true)
        .call("555-0002", now - day, 10, Calls.INCOMING_TYPE)
        .call("555-0003", now - day, 10, Calls.OUTGOING_TYPE)
        .sms("555-0003", now - 2 * day, now - 2 * day, Sms.MESSAGE_TYPE_INBOX)
        .call("555-0001", now - 400 * day, 10, Calls.INCOMING_TYPE);

    ImmutableList<ContactScore> scores = Evaluators.byNumberOfCallsAndSms(res)
        .evaluate(RuntimeEnvironment.getApplication());

    // One score per contact, in the collector's order: Ann, Bob, Dad.
    assertEquals(3, scores.size());
    // Ann's only call lies outside the window.
    assertEquals(0.0, scores.get(0).getScore(), 1e-9);
    // Bob scores 1 recent entry plus 0.2 times 10 s, which is 3; an incoming call alone is not
    // two-way.
    assertEquals(3.0, scores.get(1).getScore(), 1e-9);
    // Dad scores 2 recent entries plus 0.2 times 10 s, which is 4, then times 5 for the name and
    // times 5 for two-way, giving 100.
    assertEquals(100.0, scores.get(2).getScore(), 1e-9);
    // Ann is dropped for scoring 0, and Dad comes before Bob because his score is higher.
    assertEquals(ImmutableList.of(new ContactDetails(3, "Dad", "k3"),
        new ContactDetails(2, "Bob", "k2")),
        ContactDisplayManagementTask.getSortedContactDetails(scores));
  }
}
