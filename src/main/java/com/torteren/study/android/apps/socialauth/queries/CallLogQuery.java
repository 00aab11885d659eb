/*
 * Reads the device call log through the Query base class and turns each row into a CallLogEntry
 * carrying the call type, start instant, duration and number. execute() walks the cursor over the
 * four projected columns and calls readRecord for each row. Rows without a number come back as
 * null and are left out of the result. Each CallLogEntry maps the platform's integer type to the
 * CallType enum, and CallType.predicate() gives a filter for entries of one type.
 */
package com.torteren.study.android.apps.socialauth.queries;

import static com.google.common.base.Preconditions.checkNotNull;

import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.labs.reflect.ValueType;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * Loads the Call Log as a list of {@link CallLogEntry} objects.
 */
public class CallLogQuery extends Query<CallLogQuery.CallLogEntry> {
    private static final String[] PROJECTION = { CallLog.Calls.DATE, CallLog.Calls.DURATION,
        CallLog.Calls.NUMBER, CallLog.Calls.TYPE };

    @Override
    Uri getUri() {
        return CallLog.Calls.CONTENT_URI;
    }

    @Override
    String[] getProjection() {
        return PROJECTION;
    }

    @Override
    CallLogEntry readRecord(Cursor callCursor) {
        // A null or empty number turns into a null record, which execute() leaves out, so every
        // CallLogEntry has a number to match against contacts' phones.
        String number = callCursor.getString(callCursor.getColumnIndexOrThrow(
            CallLog.Calls.NUMBER));
        if (Strings.isNullOrEmpty(number)) {
            // Entries without a number are skipped.
            return null;
        }

        int type = callCursor.getInt(callCursor.getColumnIndexOrThrow(CallLog.Calls.TYPE));
        // DATE is read as epoch milliseconds and DURATION as whole seconds. For example, a stored
        // duration of 90 becomes Duration.standardSeconds(90), a minute and a half.
        long startTime = callCursor.getLong(callCursor.getColumnIndexOrThrow(CallLog.Calls.DATE));
        long duration = callCursor.getLong(callCursor.getColumnIndexOrThrow(
            CallLog.Calls.DURATION));
        return new CallLogEntry(type, new Instant(startTime), Duration.standardSeconds(duration),
            number);
    }

    /**
     * Represents a phone call entry in the call log.
     */
    public static class CallLogEntry extends ValueType implements
            HasPhoneNumber, HasStartTime {

        public enum CallType {
            INCOMING,
            OUTGOING,
            MISSED,
            VOICEMAIL,
            UNKNOWN;

            /**
             * Each call builds a new predicate that matches entries whose type is exactly this
             * constant. UNKNOWN matches every entry whose platform type had no case in
             * getCallType.
             */
            public Predicate<CallLogEntry> predicate() {
                return new Predicate<CallLogEntry>() {
                    @Override
                    public boolean apply(CallLogEntry callLogEntry) {
                        return CallType.this == callLogEntry.getCallType();
                    }
                };
            }
        }

        private final CallType callType;
        private final Instant timeStarted;
        private final Duration callDuration;
        private final String number;

        public CallLogEntry(int type, Instant timeStarted,
                Duration callDuration, String number) {

            // getCallType never returns null because unlisted types fall to UNKNOWN, so only the
            // other three arguments can make the constructor throw NullPointerException.
            this.callType = checkNotNull(getCallType(type));
            this.timeStarted = checkNotNull(timeStarted);
            this.callDuration = checkNotNull(callDuration);
            this.number = checkNotNull(number);
        }

        @Override
        public String getNumber() {
            return number;
        }

        @Override
        public Instant getStartTime() {
            return timeStarted;
        }

        public Duration getDuration() {
            return callDuration;
        }

        public CallType getCallType() {
            return callType;
        }

        private static CallType getCallType(int type) {
            final CallType callType;
            switch (type) {
                case CallLog.Calls.INCOMING_TYPE:
                    callType = CallType.INCOMING;
                    break;
                case CallLog.Calls.OUTGOING_TYPE:
                    callType = CallType.OUTGOING;
                    break;
                case CallLog.Calls.MISSED_TYPE:
                    callType = CallType.MISSED;
                    break;
                case CallLog.Calls.VOICEMAIL_TYPE:
                    callType = CallType.VOICEMAIL;
                    break;
                default:
                    callType = CallType.UNKNOWN;
            }
            return callType;
        }
    }
}
