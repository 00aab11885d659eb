/*
 * Reads sent and received text messages from the platform SMS provider and returns each as an
 * SmsEntry with its direction, timestamp and address. The selection restricts rows to the sent and
 * inbox types, and readRecord picks the timestamp column by type. SmsEntry converts the integer
 * type to the SmsType enum, which also yields a predicate for filtering entries by direction.
 */
package com.torteren.study.android.apps.socialauth.queries;

import static com.google.common.base.Preconditions.checkNotNull;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.util.Log;

import com.google.common.base.Predicate;
import com.google.common.labs.reflect.ValueType;

import java.util.Locale;

import org.joda.time.Instant;

/**
 * A {@link Query} for fetching sent and received SMS messages.
 * This relies on the Sms content provider (KitKat and above).
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class SmsQuery extends Query<SmsQuery.SmsEntry> {
    private static final String TAG = "SmsQuery";
    private static final String[] PROJECTION = { Telephony.Sms.ADDRESS, Telephony.Sms.DATE_SENT,
        Telephony.Sms.DATE, Telephony.Sms.TYPE };

    @Override
    Uri getUri() {
        return Telephony.Sms.CONTENT_URI;
    }

    @Override
    String[] getProjection() {
        return PROJECTION;
    }

    @Override
    String getSelection() {
        // Locale.US keeps the digits ASCII whatever the device locale. With the platform
        // constants, the clause reads type IN (2, 1).
        return String.format(Locale.US, "%s IN (%d, %d)", Telephony.Sms.TYPE,
            Telephony.Sms.MESSAGE_TYPE_SENT, Telephony.Sms.MESSAGE_TYPE_INBOX);
    }

    @Override
    SmsEntry readRecord(Cursor cursor) {
        int type = cursor.getInt(cursor.getColumnIndexOrThrow(Telephony.Sms.TYPE));
        long sentAt = cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Sms.DATE_SENT));
        long receivedAt = cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Sms.DATE));
        String number = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms.ADDRESS));
        final SmsEntry smsEntry;
        // Inbox rows take their time from DATE and sent rows from DATE_SENT, both epoch
        // milliseconds, so getStartTime reflects the column that matches the message's direction.
        switch(type) {
            case Telephony.Sms.MESSAGE_TYPE_INBOX:
                smsEntry = new SmsEntry(new Instant(receivedAt), type, number);
                break;
            case Telephony.Sms.MESSAGE_TYPE_SENT:
                // Use sent date instead of received date.
                smsEntry = new SmsEntry(new Instant(sentAt), type, number);
                break;
            default:
                // Log.wtf reports a condition the selection should rule out. The null result makes
                // execute() skip the row instead of failing.
                Log.wtf(TAG, "expected a type of either Sms.MESSAGE_TYPE_SENT or " +
                    "Sms.MESSAGE_TYPE_INBOX but received type: " + type);
                smsEntry = null;
                break;
        }
        return smsEntry;
    }

    /** Representation of an sms message in existence for {@link Build.VERSION_CODES#KITKAT}. */
    public static class SmsEntry extends ValueType implements
            HasPhoneNumber, HasStartTime {

        public enum SmsType {
            INCOMING,
            OUTGOING;

            /**
             * Returns a new predicate that matches entries of exactly this direction. For example,
             * INCOMING.predicate() accepts only entries built from inbox rows.
             */
            public Predicate<SmsEntry> predicate() {
                return new Predicate<SmsEntry>() {
                    @Override
                    public boolean apply(SmsEntry smsEntry) {
                        return SmsType.this == smsEntry.getSmsType();
                    }
                };
            }
        }


        private final SmsType smsType;
        private final Instant date;
        private final String address;

        /**
         * The type is converted last. An unknown type yields null and checkNotNull throws
         * NullPointerException, so only inbox and sent rows can become entries.
         */
        public SmsEntry(Instant date, int type, String address) {
            this.date = checkNotNull(date);
            this.address = checkNotNull(address);
            this.smsType = checkNotNull(getSmsType(type));
        }

        @Override
        public String getNumber() {
            return address;
        }

        public SmsType getSmsType() {
            return smsType;
        }

        @Override
        public Instant getStartTime() {
            return date;
        }

        /**
         * Inbox maps to INCOMING and sent maps to OUTGOING. All other types return null for the
         * constructor to reject.
         */
        private static SmsType getSmsType(int type) {
            final SmsType smsType;
            switch(type) {
                case Telephony.Sms.MESSAGE_TYPE_INBOX:
                    smsType = SmsType.INCOMING;
                    break;
                case Telephony.Sms.MESSAGE_TYPE_SENT:
                    smsType = SmsType.OUTGOING;
                    break;
                default:
                    smsType = null;
                    break;
            }
            return smsType;
        }
    }
}
