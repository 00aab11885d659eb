/*
 * Runs the final sending step and shows its progress. onCreate repeats the phone lookup over the
 * saved contacts; its callback either sends at once or first asks to become the default SMS app,
 * with sendOnReturn carrying the wish to send across the resulting onActivityResult. doSend builds
 * an SmsMessageQueue and an SmsTemporarySender and registers the sender for sent-status
 * broadcasts; the queue then reports through onSentSuccess, onSentError and onSentAll. The first
 * error, or completion without error, asks to hand the default SMS role back and records that a
 * send was attempted, which SelectContactsActivity reads to lower its minimum.
 */
package com.torteren.study.android.apps.socialauth.sms;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.torteren.study.android.apps.socialauth.Evaluators;
import com.torteren.study.android.apps.socialauth.HelpMenuActivity;
import com.torteren.study.android.apps.socialauth.PhoneLookupTask;
import com.torteren.study.android.apps.socialauth.R;

/**
 * Sends the SMS messages to the selected contacts.
 * 
 * Also displays the progress to the user.
 */
public class SendSmsActivity extends HelpMenuActivity implements
    SmsMessageQueue.SmsMessageQueueListener,
    PhoneLookupTask.PhoneLookupTaskListener {
  @VisibleForTesting
  static final String PREFKEY_SEND_SMS_ACTIVITY = "sms.SendSmsActivity";
  @VisibleForTesting
  static final String PREFKEY_HAS_ATTEMPTED_TO_SEND = "AttemptedToSend";
  
  private static final String TAG = "SendSmsActivity";
  /**
   * Filled by the lookup callback and read by doSend, which runs only after this is set.
   */
  private ImmutableList<PhoneLookupTask.PresentableContact> contactsToSend;
  
  private SmsMessageQueue queue;
  private SmsTemporarySender sender;
  /**
   * True exactly while the sender is registered as a receiver, so onPause never unregisters twice
   * and onResume never registers twice.
   */
  private boolean senderRegistered;
  /**
   * Set only when a registration request was started from the lookup callback; onActivityResult
   * sends only while it is set, then clears it whatever the result.
   */
  private boolean sendOnReturn;
  
  {
    sendOnReturn = false;
  }
  
  @VisibleForTesting
  DefaultSmsAppRegistrationService registrationService;
  @VisibleForTesting
  SentSmsMessage.SmsManagerDependency smsManager;
  
  @Override
  protected void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);
    setContentView(R.layout.send_sms_activity);
    smsManager = SentSmsMessage.DEFAULT_SMS_MANAGER;
    registrationService = new DefaultSmsAppRegistrationService(this, smsManager);
    
    new PhoneLookupTask(this, Evaluators.byNumberOfCallsAndSms(getResources()), this)
    .execute(
        ImmutableList.copyOf(
            SelectContactsActivity.getSelectedContacts(this)));
  }
  
  /**
   * Read by SelectContactsActivity; false until unregisterAsDefaultSmsProvider has run once.
   */
  public static boolean hasAttemptedToSendSmsBefore(Context context) {
    return context.getSharedPreferences(
        PREFKEY_SEND_SMS_ACTIVITY,
        Context.MODE_PRIVATE)
        .getBoolean(PREFKEY_HAS_ATTEMPTED_TO_SEND, false);
  }
  
  @Override
  public void onResume() {
    super.onResume();
    // The sent-status receiver exists only after doSend. It is detached while paused and
    // reattached on resume, unless doSend registered it while paused.
    if (sender != null && !senderRegistered) {
      registerReceiver(sender, new IntentFilter(SentSmsMessage.INTENT_FILTER_SENT));
      senderRegistered = true;
    }
  }
  
  @Override
  public void onPause() {
    super.onPause();
    if (senderRegistered) {
      unregisterReceiver(sender);
      senderRegistered = false;
    }
  }
  
  private void setStatusMessage(String message) {
    final TextView status = (TextView) findViewById(R.id.send_status);
    status.setText(message);
  }
  
  @Override
  public void onSentAll() {
    // After an error the status keeps it, and the role was already handed back there.
    if (alreadyReceivedError) {
      return;
    }
    setStatusMessage(getResources().getString(R.string.sms_sent_success));
    // Once everything is sent, the app asks to hand the default SMS role back.
    unregisterAsDefaultSmsProvider();
  }
  
  @Override
  public void onSentSuccess(SentSmsMessage message) {
    if (alreadyReceivedError) {
      return;
    }
    // Each success replaces the status with the address just sent to, so only the latest one
    // shows.
    setStatusMessage(String.format(
            getResources().getString(R.string.sms_sent_to_one_success),
            message.getAddress()));
    
  }

  /**
   * Only the first error updates the status and demotes the app; later errors are only logged, and
   * later successes leave the status alone. The flag is never reset within one activity instance.
   */
  private boolean alreadyReceivedError;
  {
    alreadyReceivedError = false;
  }
  @Override
  public void onSentError(Optional<SentSmsMessage> message, String error) {
    Log.e(TAG, "Error handler " + error);
    if (alreadyReceivedError) {
      return;
    } else {
      alreadyReceivedError = true;
    }

    setStatusMessage(error);
    unregisterAsDefaultSmsProvider();
  }

  @Override
  public void onPhoneLookupTaskComplete(PhoneLookupTask.PhoneLookupAnswer answer) {
    // Sending requires this app to be the default SMS provider.
    
    this.contactsToSend = answer.getContacts();
    
    if (this.registrationService.isDefaultSmsApp()) {
      // Sweet, we can immediately perform the send.
      doSend();
    } else {
      // We have to promote ourselves and re-trigger the blast once the promotion is complete.
      this.sendOnReturn = true;
      // If register throws, only the status changes; no dialog opens and nothing is sent.
      registerAsDefaultSms();
    }
  }
  
  private void registerAsDefaultSms() {
    try {
      registrationService.register();
    } catch (DefaultSmsAppRegistrationService.RegistrationException e) {
      setStatusMessage(getResources().getString(R.string.sms_error_cannot_register));
    }
  }
  
  private void unregisterAsDefaultSmsProvider() {
    try {
      // A failed unregister only changes the status; the attempt flag below is written either way.
      registrationService.unregister();
    } catch (DefaultSmsAppRegistrationService.RegistrationException e) {
      setStatusMessage(getResources().getString(R.string.sms_error_cannot_register));
    }
    
    getSharedPreferences(PREFKEY_SEND_SMS_ACTIVITY, MODE_PRIVATE)
    .edit()
    .putBoolean(PREFKEY_HAS_ATTEMPTED_TO_SEND, true)
    .apply();
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 0 is shared by register and unregister, so a result from the give-back request
    // also lands here and sends only if sendOnReturn is still set.
    if (requestCode == DefaultSmsAppRegistrationService.DEFAULT_SMS_CHANGE_REQUEST_CODE) {
      if (resultCode == RESULT_OK && this.sendOnReturn)  {
        // RESULT_OK alone is not relied on; the role is checked again before sending.
        if (this.registrationService.isDefaultSmsApp()) {
          this.doSend();
        } else {
          setStatusMessage(getResources().getString(R.string.sms_error_cannot_register));
        }
      } else {
        Log.e(TAG, "User did not grant permission?");
      }
    } else {
      Log.w(TAG, "onActivityResult called with unexpected request code");
    }
    
    this.sendOnReturn = false;
  }
  
  
  private void doSend() {
    // Reads the claimant name stored by SetupNameActivity; without it nothing is sent and no
    // receiver is registered.
    String displayName = SetupNameActivity.getClaimantName(this);
    
    if (displayName == null) {
      Log.e(TAG, "Claimant name is null!");
      setStatusMessage(getResources().getString(R.string.sms_error_generic_failure));
    } else {
      queue = new SmsMessageQueue(
          SmsContentRenderer.makeRenderer(this),
          this);
      sender = new SmsTemporarySender(
          this,
          queue,
          smsManager);
      // Registered before queue.send, because a broadcast sent before registration would not reach
      // the sender.
      registerReceiver(
          sender,
          new IntentFilter(SentSmsMessage.INTENT_FILTER_SENT));
      senderRegistered = true;
      setStatusMessage(getResources().getString(R.string.sms_started_to_send));
      
      queue.send(
          ImmutableList.copyOf(contactsToSend),
          sender);
    }
  }
}
