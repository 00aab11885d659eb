/*
 * Checks the app's content queries and the data collector against rows put into
 * DeviceDataProvider, which answers the contacts, call-log and SMS authorities from an in-memory
 * SQLite database. Each test fills the tables through the provider's chained helpers or through
 * the content resolver, runs a query with the Robolectric application context and compares the
 * parsed rows. The expected lists therefore also fix which rows each query drops and in what order
 * it returns them.
 */
package com.torteren.study.android.apps.socialauth.queries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContactsEntity;
import android.provider.Telephony.Sms;

import com.google.common.collect.ImmutableList;
import com.torteren.study.android.apps.socialauth.datacollection.ContactData;
import com.torteren.study.android.apps.socialauth.datacollection.ContactWithCallLogAndSmsLogDataCollector;
import com.torteren.study.android.apps.socialauth.queries.CallLogQuery.CallLogEntry;
import com.torteren.study.android.apps.socialauth.queries.CallLogQuery.CallLogEntry.CallType;
import com.torteren.study.android.apps.socialauth.queries.ContactDetailsQuery.ContactDetails;
import com.torteren.study.android.apps.socialauth.queries.RawContactPhoneQuery.RawContactPhone;
import com.torteren.study.android.apps.socialauth.queries.SmsQuery.SmsEntry;
import com.torteren.study.android.apps.socialauth.stubs.DeviceDataProvider;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QueriesTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private DeviceDataProvider device;

  @Before
  public void setUp() {
    // install creates a new provider whose onCreate builds empty tables, so no rows carry over
    // from an earlier test.
    device = DeviceDataProvider.install();
  }

  @Test
  public void contactsAreReadAndFoundByUriOrLookupKey() {
    device.contact(1, "Ann", "k1").contact(2, "Bob", "k2");
    ContactDetails bob = new ContactDetails(2, "Bob", "k2");

    assertEquals(ImmutableList.of(new ContactDetails(1, "Ann", "k1"), bob),
        new ContactDetailsQuery().execute(context));
    assertEquals(bob, SingleContactDetailsQuery.byUri(bob.getContactUri())
        .getSingleItem(context).get());
    // A plain contacts/<id> URI finds the same row: the provider adds an _id=? condition for such
    // a URI, and a lookup_key=? condition for a contacts/lookup/<key> URI.
    assertEquals(bob, SingleContactDetailsQuery.byUri(
        ContentUris.withAppendedId(Contacts.CONTENT_URI, 2)).getSingleItem(context).get());
    assertEquals(bob, SingleContactDetailsQuery.byLookupKey("k2").getSingleItem(context).get());
    // An unknown lookup key gives an absent Optional rather than an error.
    assertFalse(SingleContactDetailsQuery.byLookupKey("k3").getSingleItem(context).isPresent());
  }

  @Test
  public void rawContactPhonesKeepOnlyPhoneRowsWithData() {
    device.phone(1, "555-0001", true).phone(1, "555-0002", false);
    // Inserted through the resolver, this row has the phone MIME type but neither a number nor a
    // data id, and the next one is an email row; the expected list shows both are left out, while
    // the two phone rows keep their super-primary flag and account type.
    ContentValues withoutData = new ContentValues();
    withoutData.put(Phone.CONTACT_ID, 2);
    withoutData.put(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
    context.getContentResolver().insert(RawContactsEntity.CONTENT_URI, withoutData);
    ContentValues email = new ContentValues();
    email.put(Phone.CONTACT_ID, 2);
    email.put(RawContactsEntity.DATA_ID, 9);
    email.put(Phone.MIMETYPE, Email.CONTENT_ITEM_TYPE);
    email.put(Email.ADDRESS, "bob@example.com");
    context.getContentResolver().insert(RawContactsEntity.CONTENT_URI, email);

    assertEquals(ImmutableList.of(
        new RawContactPhone(1, "555-0001", true, "com.google"),
        new RawContactPhone(1, "555-0002", false, "com.google")),
        new RawContactPhoneQuery().execute(context));
  }

  @Test
  public void callLogSkipsCallsWithoutNumberAndMapsTypes() {
    device.call("555-0001", 1000, 90, Calls.INCOMING_TYPE)
        .call("", 2000, 10, Calls.OUTGOING_TYPE)
        .call("555-0002", 3000, 0, Calls.BLOCKED_TYPE);

    ImmutableList<CallLogEntry> calls = new CallLogQuery().execute(context);

    // Dates are milliseconds and durations seconds: the 90-second call becomes
    // standardSeconds(90), a 0 becomes Duration.ZERO, and the call with an empty number is missing
    // from the result.
    assertEquals(ImmutableList.of(
        new CallLogEntry(Calls.INCOMING_TYPE, new Instant(1000), Duration.standardSeconds(90),
            "555-0001"),
        new CallLogEntry(Calls.BLOCKED_TYPE, new Instant(3000), Duration.ZERO, "555-0002")),
        calls);
    // The blocked call is kept with its raw type, but its CallType maps to UNKNOWN.
    assertEquals(CallType.UNKNOWN, calls.get(1).getCallType());
  }

  @Test
  public void smsKeepsSentAndReceivedDatedByDirection() {
    device.sms("555-0001", 1000, 900, Sms.MESSAGE_TYPE_INBOX)
        .sms("555-0001", 2000, 1900, Sms.MESSAGE_TYPE_SENT)
        .sms("555-0001", 3000, 2900, Sms.MESSAGE_TYPE_DRAFT);

    // The inbox message is dated by its date (1000) and the sent one by its date_sent (1900, not
    // 2000); the draft is dropped.
    assertEquals(ImmutableList.of(
        new SmsEntry(new Instant(1000), Sms.MESSAGE_TYPE_INBOX, "555-0001"),
        new SmsEntry(new Instant(1900), Sms.MESSAGE_TYPE_SENT, "555-0001")),
        new SmsQuery().execute(context));
  }

  @Test
  public void collectorGivesEachContactTheLogsOfItsNumbers() {
    // Contact 1 holds the same number in two formats and the logs use other forms, so matching
    // must ignore punctuation; contact 3 has no number at all.
    device.contact(1, "Ann", "k1").contact(2, "Bob", "k2").contact(3, "Cy", "k3")
        .phone(1, "+1 650-555-1234", true).phone(2, "650-555-9999", false)
        .phone(1, "650-555-1234", false)
        .call("6505551234", 1000, 60, Calls.OUTGOING_TYPE)
        .call("6505559999", 2000, 60, Calls.INCOMING_TYPE)
        .sms("(650) 555-1234", 3000, 3000, Sms.MESSAGE_TYPE_INBOX);

    ImmutableList<ContactData> data =
        new ContactWithCallLogAndSmsLogDataCollector().collectData(context);

    assertEquals(3, data.size());
    assertEquals("Ann", data.get(0).getContactDetails().getDisplayName());
    // The call is listed once for contact 1 even though two of its phone rows match it.
    assertEquals(ImmutableList.of(new Instant(1000)), startTimes(data.get(0).getCallLog()));
    assertEquals(ImmutableList.of(new Instant(3000)), startTimes(data.get(0).getSmsLog()));
    // Index 1 is contact 2, whose number matches the call at 2000; the only SMS belongs to contact
    // 1.
    assertEquals(ImmutableList.of(new Instant(2000)), startTimes(data.get(1).getCallLog()));
    assertEquals(0, data.get(1).getSmsLog().size());
    // Contact 3 still gets an entry, with empty logs.
    assertEquals(0, data.get(2).getCallLog().size());
  }

  /**
   * Takes the start time of each entry in order, so call and SMS logs can be compared as plain
   * lists of instants.
   */
  private static ImmutableList<Instant> startTimes(ImmutableList<? extends HasStartTime> log) {
    ImmutableList.Builder<Instant> times = ImmutableList.builder();
    for (HasStartTime entry : log) {
      times.add(entry.getStartTime());
    }
    return times.build();
  }
}
