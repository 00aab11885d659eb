package com.torteren.study.android.apps.socialauth.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.telephony.SmsManager;
import android.util.Log;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.torteren.study.android.apps.socialauth.R;

import org.joda.time.Duration;

/**
 * A class that handles sending text messages and listens for their sent status.
 */
public class SmsTemporarySender extends BroadcastReceiver {
    /**
     * A suite of callbacks for when a message has been successfully, or unsuccesfully, delivered,
     * or cleaned up from sender queues due to timeout.
     */
    interface SmsSenderStatusListener {
        void onSentSuccess(SentSmsMessage message);
        void onSentError(Optional<SentSmsMessage> message, String errorMessage);
    }

    /**
     * All arguments must be non-null. The listener receives both success and error callbacks.
     */
    public SmsTemporarySender(Context context, SmsSenderStatusListener listener,
                              SentSmsMessage.SmsManagerDependency smsManager) {
        this.context = Preconditions.checkNotNull(context);
        this.listener = Preconditions.checkNotNull(listener);
        this.smsManager = Preconditions.checkNotNull(smsManager);

        sentMessages = new SentSmsMessage.SentSmsMessageManager();
    }

    /*
     * Sends a message to the given phoneNumber and adds the appropriate tracker data to the
     * sent messages queue, which can be used to timeout messages unsuccessfully delivered.
     */
    public SentSmsMessage send(String phoneNumber, String message)
            throws SentSmsMessage.DoesNotSupportSmsException {
        // The message is registered with the manager before sending, so its SENT broadcast can be
        // matched to it.
        final SentSmsMessage answer = sentMessages.makeMessage(phoneNumber, message);

        answer.send(context, smsManager);

        new CountDownTimer(TIMEOUT_MESSAGE_MILLIS.getMillis(),
                TIMEOUT_INTERVAL_MILLIS.getMillis()) {
            @Override
            public void onTick(long l) {
            }

            /* If after a while of not receiving a call back, just attempt to
             * clean up the message. Overwrite the error, if in flight. This trusts that messages
             * in transit will take less than TIMEOUT_MESSAGE_MILLIS seconds to send
             */
            @Override
            public void onFinish() {
                if (sentMessages.cleanupOnTimeout(answer)) {
                    listener.onSentError(Optional.of(answer), context.getResources().getString(
                            R.string.sms_error_timeout));
                }
            }
        }.start();
        return answer;
    }

    /**
     * The context argument is unused; resources come from the constructor's context.
     */
    @Override
    public void onReceive(Context ignored, Intent intent) {
        // Only this action is handled. Any other is logged and dropped.
        if (intent.getAction().equals(SentSmsMessage.INTENT_FILTER_SENT)) {
            Optional<SentSmsMessage> sentMessage;
            try {
                // A broadcast that matches no tracked message reports a generic failure with no
                // message attached.
                sentMessage = sentMessages.fromReceivedIntent(intent);
            } catch(SentSmsMessage.CannotLocateMessageException e) {
                listener.onSentError(Optional.<SentSmsMessage>absent(), context.getResources().
                        getString(R.string.sms_error_generic_failure));
                return;
            }

            // An absent result is ignored without notifying the listener.
            if (!sentMessage.isPresent()) {
                return;
            }

            SentSmsMessage sent = sentMessage.get();

            // Success is reported only when receivedAllShards is true; otherwise this broadcast
            // produces no callback.
            if (getResultCode() == Activity.RESULT_OK) {
                if (sent.receivedAllShards()) {
                    listener.onSentSuccess(sent);
                }
            } else if (ERROR_MESSAGE_MAPPING.containsKey(getResultCode())) {
                // Known SmsManager failure codes map to specific text. The errorCode extra is only
                // logged.
                String errorExtra = intent.getStringExtra("errorCode");
                Log.e(TAG, "Generic error code " + errorExtra);
                listener.onSentError(Optional.of(sent), context.getResources()
                        .getString(ERROR_MESSAGE_MAPPING.get(getResultCode())));
            } else {
                // Result codes not in the mapping fall back to the generic failure text.
                Log.e(TAG, "Unknown error code " + getResultCode());
                listener.onSentError(Optional.of(sent), context.getResources()
                        .getString(R.string.sms_error_generic_failure));
            }
        } else {
            String action = intent.getAction();
            Log.e(TAG, "Unknown intent action " + action);
        }
    }

    private final Context context;
    private final SmsSenderStatusListener listener;
    private final SentSmsMessage.SentSmsMessageManager sentMessages;
    private final SentSmsMessage.SmsManagerDependency smsManager;
    private String defaultSmsApp;

    private static final String TAG = "sms.SmsTemporarySender";

    /**
     * Maps SmsManager result codes to string resource ids. RESULT_OK never reaches this lookup
     * because it is handled first.
     */
    private static final ImmutableMap<Integer, Integer> ERROR_MESSAGE_MAPPING =
            new ImmutableMap.Builder<Integer, Integer>()
            .put(SmsManager.RESULT_ERROR_GENERIC_FAILURE, R.string.sms_error_generic_failure)
            .put(SmsManager.RESULT_ERROR_NO_SERVICE, R.string.sms_error_no_service)
            .put(SmsManager.RESULT_ERROR_NULL_PDU, R.string.sms_error_null_pdu)
            .put(SmsManager.RESULT_ERROR_RADIO_OFF, R.string.sms_error_radio_off)
            .build();

    /**
     * 10 seconds gives getMillis() of 10000. The interval is 1 second, or 1000 ms.
     */
    private static final Duration TIMEOUT_MESSAGE_MILLIS = Duration.standardSeconds(10);

    private static final Duration TIMEOUT_INTERVAL_MILLIS = Duration.standardSeconds(1);
}
