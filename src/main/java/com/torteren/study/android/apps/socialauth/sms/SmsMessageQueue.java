package com.torteren.study.android.apps.socialauth.sms;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.torteren.study.android.apps.socialauth.PhoneLookupTask;
import com.torteren.study.android.apps.socialauth.queries.RawContactPhoneQuery;

import java.util.LinkedList;

/**
 * Handles the process of sending SMS messages to a list of contacts. In Android, message sending
 * is an asychronous operation, so the code for sending is as follows:
 *
 * SmsMessageQueue queue = new SmsMessageQueue(contentRenderer, myListener)
 * queue.send(contactsList, new SmsTemporarySender(context, queue, smsManager)); // Begins sending messages
 * // At this point, we're waiting for the listener's onSentSuccess or onSentError
 * queue.onSentSuccess/onSentError(...); // a single message was sent or failed
 * queue.onSentSuccess/onSentError(...); // a single message was sent or failed
 * ...
 * // Queue iterates over all recipients, then sends the all done broadcast via the listener
 */
public class SmsMessageQueue implements SmsTemporarySender.SmsSenderStatusListener {
    /**
     * Thrown when a given contact doesn't have any phone numbers.
     */
    public static class NoPhoneNumbersForContactException extends Exception {
        public NoPhoneNumbersForContactException(String s) {
            super(s);
        }
    }

    /*
     * This listener reports the progress of the SMS sending as well as the overall completion
     * (i.e. the SmsTemporarySender's callbacks feed this listener, in addition to an all done
     * callback)
     */
    interface SmsMessageQueueListener extends SmsTemporarySender.SmsSenderStatusListener {
        void onSentAll();
    }

    /**
     * Both arguments must be non-null.
     */
    public SmsMessageQueue(SmsContentRenderer contentRenderer,
                    SmsMessageQueueListener listener) {
        this.listener = Preconditions.checkNotNull(listener);
        renderer = Preconditions.checkNotNull(contentRenderer);
    }

    /**
     * Starts sending messages to the given list of contacts. Iterates through a snapshot
     * of the contactsList, calling listener on success or error callbacks.
     * These callbacks should trigger this class's onSentXXX callbacks; each in turn sends the
     * next message.
     */
    public void send(ImmutableList<PhoneLookupTask.PresentableContact> contactsList,
                     SmsTemporarySender sender) {
        // The list is copied, so later changes by the caller don't affect this run. Calling send
        // again replaces any pending contacts and the sender.
        messagesAwaitingSending = new LinkedList<>(Preconditions.checkNotNull(contactsList));
        smsSender = Preconditions.checkNotNull(sender);
        messageRemainingContacts();
    }

    /**
     * Messages go out one at a time, and the next starts from onSentSuccess or onSentError. An
     * empty list, or an exhausted one, reports onSentAll.
     */
    private void messageRemainingContacts() {
        if (messagesAwaitingSending.isEmpty()) {
            listener.onSentAll();
            return;
        }
        // The contact is removed before sending, so each contact is attempted at most once.
        PhoneLookupTask.PresentableContact contactToSendTo = messagesAwaitingSending.pop(); // Removes the item
        // Use the contact's preferred phone number.
        Optional<RawContactPhoneQuery.RawContactPhone> contactPhoneNumber =
                contactToSendTo.getPreferredPhoneNumber();
        // A contact without a preferred number is reported as an error with no message attached.
        if (!contactPhoneNumber.isPresent()) {
            onSentError(Optional.<SentSmsMessage>absent(), "Error, this contact does not have " +
                    "a phone number");
            return;
        }
        try {
            smsSender.send(contactPhoneNumber.get().getPhoneNumber(),
                    renderer.getMessage(contactToSendTo));
        } catch (SentSmsMessage.DoesNotSupportSmsException e) {
            // A sender that cannot send SMS is reported the same way, with the exception text.
            onSentError(Optional.<SentSmsMessage>absent(), e.getMessage());
            return;
        }
    }

    /**
     * The listener hears about the success before the next send begins.
     */
    @Override
    public void onSentSuccess(SentSmsMessage message) {
        listener.onSentSuccess(message);
        messageRemainingContacts();
    }

    /**
     * The listener hears about the error before the next send begins.
     */
    @Override
    public void onSentError(Optional<SentSmsMessage> message, String errorMessage) {
        listener.onSentError(message, errorMessage);
        messageRemainingContacts();
    }

    private final SmsMessageQueueListener listener;
    private final SmsContentRenderer renderer;

    private LinkedList<PhoneLookupTask.PresentableContact> messagesAwaitingSending;
    private SmsTemporarySender smsSender;
}
