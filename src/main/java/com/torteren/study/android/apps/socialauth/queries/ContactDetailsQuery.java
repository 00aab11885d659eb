/*
 * Lists every aggregated contact from the contacts provider as a ContactDetails holding its row
 * id, display name and lookup key. The inherited execute() reads the three projected columns for
 * each row via readRecord. ContactDetails serves both as the per-contact key in data collection,
 * through getContactId, and as a row of the selection list, through the DisplayableContact
 * methods.
 */
package com.torteren.study.android.apps.socialauth.queries;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;

import com.google.common.labs.reflect.ValueType;
import com.torteren.study.android.apps.socialauth.choicelist.SelectContactsAdapter;

/**
 * A query for getting a list of {@link ContactDetails}.
 */
public class ContactDetailsQuery extends Query<ContactDetailsQuery.ContactDetails> {
    private static final String[] PROJECTION = new String[] {
        Contacts._ID,
        Contacts.DISPLAY_NAME,
        Contacts.LOOKUP_KEY
    };

    @Override
    Uri getUri() {
        return Contacts.CONTENT_URI;
    }

    @Override
    String[] getProjection() {
        return PROJECTION;
    }

    @Override
    ContactDetails readRecord(Cursor cursor) {
        // Values are passed through without checks, so a null display name or lookup key from the
        // provider reaches ContactDetails as is.
        final long contactId = cursor.getLong(cursor.getColumnIndexOrThrow(Contacts._ID));
        final String lookupKey = cursor.getString(cursor.getColumnIndexOrThrow(Contacts.LOOKUP_KEY));
        final String displayName = cursor.getString(
            cursor.getColumnIndexOrThrow(Contacts.DISPLAY_NAME));

        return new ContactDetails(contactId, displayName, lookupKey);
    }

    /**
     * Represents a row in the Contacts db.
     */
    public static final class ContactDetails extends ValueType
            implements SelectContactsAdapter.DisplayableContact {
        private final long contactId;
        private final String displayName;
        private final String lookupKey;

        public ContactDetails(long contactId, String displayName, String lookupKey) {
            this.contactId = contactId;
            this.displayName = displayName;
            this.lookupKey = lookupKey;
        }

        public long getContactId() {
            return contactId;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        /**
         * Builds the URI on each call by appending the lookup key to the lookup content URI. The
         * selection list opens the contact photo from this URI.
         */
        @Override
        public Uri getContactUri() {
            return Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, lookupKey);
        }

        @Override
        public String getLookupKey() {
            return lookupKey;
        }
    }
}
