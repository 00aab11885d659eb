package com.torteren.study.android.apps.socialauth.datacollection;

import android.content.Context;
import android.telephony.PhoneNumberUtils;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.torteren.study.android.apps.socialauth.queries.CallLogQuery;
import com.torteren.study.android.apps.socialauth.queries.CallLogQuery.CallLogEntry;
import com.torteren.study.android.apps.socialauth.queries.ContactDetailsQuery;
import com.torteren.study.android.apps.socialauth.queries.ContactDetailsQuery.ContactDetails;
import com.torteren.study.android.apps.socialauth.queries.HasPhoneNumber;
import com.torteren.study.android.apps.socialauth.queries.RawContactPhoneQuery;
import com.torteren.study.android.apps.socialauth.queries.RawContactPhoneQuery.RawContactPhone;
import com.torteren.study.android.apps.socialauth.queries.SmsQuery;
import com.torteren.study.android.apps.socialauth.queries.SmsQuery.SmsEntry;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Aggregates {@link ContactDetails}s with their {@link CallLogEntry}s and {@link SmsEntry}s into
 * {@link ContactData} objects.
 */
public class ContactWithCallLogAndSmsLogDataCollector implements ContactDataCollector {

    /**
     * Runs all four queries up front, then matches them in memory. Each contact gets only the log
     * entries whose number matches one of its phone numbers.
     */
    @Override
    public ImmutableList<ContactData> collectData(Context context) {
        // A contact with no phone rows gets an empty collection from the multimap, so its logs are
        // empty lists rather than null.
        Multimap<Long, RawContactPhone> contactIdToRawContactPhones = group(
            new RawContactPhoneQuery().execute(context));
        ImmutableList<ContactDetails> contactsDetails = new ContactDetailsQuery().execute(context);
        ImmutableList<CallLogEntry> callLog = new CallLogQuery().execute(context);
        ImmutableList<SmsEntry> smsLog = new SmsQuery().execute(context);

        ImmutableList.Builder<ContactData> contactsBuilder = ImmutableList.builder();
        for (ContactDetails contactDetails : contactsDetails) {
            long contactId = contactDetails.getContactId();
            contactsBuilder.add(new ContactData.Builder(contactDetails)
                    .setCallLog(filterLogForContact(
                            contactIdToRawContactPhones.get(contactId), callLog))
                    .setSmsLog(filterLogForContact(
                            contactIdToRawContactPhones.get(contactId), smsLog))
                    .build());
        }

        return contactsBuilder.build();
    }

    /**
     * Filters the call and sms log to calls {@link HasPhoneNumber} that are associated with the
     * given raw contact phone numbers.
     *
     * @param <T> should represent an entry in the call or sms log.
     */
    private static <T extends HasPhoneNumber> ImmutableList<T> filterLogForContact(
            Collection<RawContactPhone> rawPhonesForContact, ImmutableList<T> log) {
        // Cost grows with the contact's phone count times the log length. An entry matching two of
        // the contact's numbers is added once, and the same entry can appear under several
        // contacts.
        ImmutableList.Builder<T> logBuilder = ImmutableList.builder();
        Set<T> added = Sets.newIdentityHashSet();
        for (RawContactPhone rawContactPhone : rawPhonesForContact) {
            Iterator<T> logIterator = log.iterator();
            while (logIterator.hasNext()) {
                T logEntry = logIterator.next();
                // Numbers are matched with PhoneNumberUtils.compare rather than by exact string
                // equality, so differently formatted numbers can match.
                if (PhoneNumberUtils.compare(rawContactPhone.getPhoneNumber(),
                        logEntry.getNumber()) && added.add(logEntry)) {
                    logBuilder.add(logEntry);
                }
            }
        }
        return logBuilder.build();
    }

    /**
     * Multimaps.index keeps the input order of rows within each contact id.
     */
    private static Multimap<Long, RawContactPhone> group(List<RawContactPhone> rawContactPhones) {
        return Multimaps.index(rawContactPhones, new Function<RawContactPhone, Long>() {
            @Override
            public Long apply(RawContactPhone rawContactPhone) {
                return rawContactPhone.getContactId();
            }
        });
    }
}
