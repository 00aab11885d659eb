/*
 * Holds one contact's details together with the call log and SMS entries attributed to it,
 * assembled through the nested Builder. The builder takes the contact details up front and both
 * logs through setters. build() hands the builder to the private constructor, which copies the
 * three values and rejects a missing log, so both setters must run before build().
 */
package com.torteren.study.android.apps.socialauth.datacollection;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.ImmutableList;
import com.google.common.labs.reflect.ValueType;
import com.torteren.study.android.apps.socialauth.queries.CallLogQuery.CallLogEntry;
import com.torteren.study.android.apps.socialauth.queries.ContactDetailsQuery.ContactDetails;
import com.torteren.study.android.apps.socialauth.queries.SmsQuery.SmsEntry;

/**
 * Represents aggregated data for a specific contact.
 */
public class ContactData extends ValueType {
    private final ContactDetails contactDetails;
    private final ImmutableList<CallLogEntry> callLog;
    private final ImmutableList<SmsEntry> smsLog;

    /**
     * Throws NullPointerException with the given message if either log was never set. The contact
     * details are already non-null, because the Builder constructor checks them.
     */
    private ContactData(Builder builder) {
        this.contactDetails = builder.contactDetails;
        this.callLog = checkNotNull(builder.callLog, "CallLog must be set");
        this.smsLog = checkNotNull(builder.smsLog, "SmsLog must be set");
    }

    public ContactDetails getContactDetails() {
        return contactDetails;
    }

    public ImmutableList<CallLogEntry> getCallLog() {
        return callLog;
    }

    public ImmutableList<SmsEntry> getSmsLog() {
        return smsLog;
    }

    public static class Builder {
        private final ContactDetails contactDetails;
        private ImmutableList<CallLogEntry> callLog;
        private ImmutableList<SmsEntry> smsLog;

        public Builder(ContactDetails contactDetails) {
            this.contactDetails = checkNotNull(contactDetails);
        }

        /**
         * Rejects null but accepts an empty list, which is what a contact with no matching calls
         * receives from the data collector.
         */
        public Builder setCallLog(ImmutableList<CallLogEntry> callLog) {
            this.callLog = checkNotNull(callLog);
            return this;
        }

        public Builder setSmsLog(ImmutableList<SmsEntry> smsLog) {
            this.smsLog = checkNotNull(smsLog);
            return this;
        }

        public ContactData build() {
            return new ContactData(this);
        }
    }
}
