/*
 * Reads every phone-number data row joined to its raw contact and returns one RawContactPhone per
 * row. Each carries the aggregate contact id, the number, the account type and whether the number
 * is the contact's super-primary one. The selection limits rows to the phone MIME type, and
 * readRecord drops rows that have no data id. The data collector groups the results by contact id
 * to find which call and SMS entries belong to which contact.
 */
package com.torteren.study.android.apps.socialauth.queries;

import static com.google.common.base.Preconditions.checkNotNull;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;

import com.google.common.labs.reflect.ValueType;

/**
 * A query for getting a list of {@link RawContactPhone}s.
 */
public class RawContactPhoneQuery  extends Query<RawContactPhoneQuery.RawContactPhone> {

    private static final String[] PROJECTION = {
        Data.CONTACT_ID,
        RawContactsEntity.DATA_ID,
        Phone.NUMBER,
        RawContacts.ACCOUNT_TYPE,
        Data.IS_SUPER_PRIMARY };

    @Override
    Uri getUri() {
        return RawContactsEntity.CONTENT_URI;
    }

    @Override
    String[] getProjection() {
        return PROJECTION;
    }

    @Override
    String getSelection() {
        // The MIME type is inlined as a quoted literal rather than bound through selection
        // arguments, so the base class's null getSelectionArgs() is enough.
        return Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'";
    }

    @Override
    RawContactPhone readRecord(Cursor cursor) {
        // Make sure there's a phone number associated with this row.
        if (cursor.isNull(cursor.getColumnIndexOrThrow(RawContactsEntity.DATA_ID))) {
            // A null DATA_ID marks a raw contact with no data row. Returning null makes execute()
            // skip it.
            return null;
        }
        final long contactId = cursor.getLong(cursor.getColumnIndexOrThrow(Data.CONTACT_ID));
        final String phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow(Phone.NUMBER));
        final String accountType = cursor.getString(
                cursor.getColumnIndexOrThrow(RawContacts.ACCOUNT_TYPE));
        // Any nonzero flag counts as super-primary.
        final boolean isSuperPrimary = cursor.getInt(
            cursor.getColumnIndexOrThrow(Data.IS_SUPER_PRIMARY)) != 0;
        return new RawContactPhone(contactId, phoneNumber, isSuperPrimary, accountType);
    }

    /**
     * Represents a phone number having an associated {@link RawContacts} object.
     */
    public static class RawContactPhone extends ValueType {
        private final long contactId;
        private final String phoneNumber;
        private final boolean isSuperPrimary;
        private String accountType;

        public RawContactPhone(long contactId, String phoneNumber, boolean isSuperPrimary,
                String accountType) {

            this.contactId = contactId;
            // Throws NullPointerException when the number or account type is null. The exception
            // propagates out of execute(), so the whole query fails rather than skipping the row.
            this.phoneNumber = checkNotNull(phoneNumber);
            this.isSuperPrimary = isSuperPrimary;
            this.accountType = checkNotNull(accountType);
        }

        public long getContactId() {
            return contactId;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public boolean getIsSuperPrimary() {
            return isSuperPrimary;
        }

        public String getAccountType() {
            return accountType;
        }
    }
}
