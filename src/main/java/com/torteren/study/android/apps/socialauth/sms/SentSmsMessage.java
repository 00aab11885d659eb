/*
 * Wraps one outgoing SMS text split into parts, and matches the system's per-part sent broadcasts
 * back to it. SentSmsMessageManager creates each message with a fresh counter value and keeps it
 * in a map under its unique key until every part has been reported. send turns the parts from
 * divideMessage into one PendingIntent each, carrying the key and part index, and hands both lists
 * to the SmsManagerDependency. When a broadcast arrives, fromReceivedIntent reads those extras,
 * counts the part and drops the message from the map after the last one.
 */
package com.torteren.study.android.apps.socialauth.sms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.util.Log;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.torteren.study.android.apps.socialauth.R;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Models an SMS message, potentially in various states of being sent
 * or received.
 * 
 * This class is a data-type.
 */
public class SentSmsMessage {
  /**
   * Extra key under which each sent intent carries a bundle with the
   * message's unique key and shard number.
   */
  @VisibleForTesting static final String INTENT_EXTRA_KEY = "sms.SentSmsMessage";
  private static final String INTENT_EXTRA_KEY_MESSAGE_ID = "messageId";
  private static final String INTENT_EXTRA_KEY_SHARD_NUM = "shards";
  
  /**
   * The key we give to SMS intents when we initiate them.
   */
  public static final String INTENT_FILTER_SENT = "sms.SmsTemporarySender.SENT";
  
  
  private static final String TAG = "sms.SmsTemporarySender";
  private final String address;
  private final String message;
  private final BigInteger messageId;
  private final ArrayList<String> shards;
  private int receivedShards = 0;
  
  private static final int UNIQUE_KEY_BASE = 64;
  
  public static class SentSmsMessageManager {
    /**
     * Static, so ids keep rising across all manager instances within the process; the first
     * message gets 1.
     */
    private static BigInteger messageCounter = BigInteger.ZERO;
    
    /**
     * Holds messages whose parts are not all confirmed; entries leave when the last part is
     * counted or through cleanupOnTimeout.
     */
    private Map<String, SentSmsMessage> sentMessages;
    {
      sentMessages = new HashMap<String, SentSmsMessage>();
    }
    
    public SentSmsMessage makeMessage(String address, String message) {
      messageCounter = messageCounter.add(BigInteger.ONE);
      final SentSmsMessage messageToSend = new SentSmsMessage(
          address,
          message,
          messageCounter);
      sentMessages.put(messageToSend.getUniqueKey(), messageToSend);
      return messageToSend;
    }
    
    /**
     * Returns false when the message had already left the map, for example because all its parts
     * were reported, so false means it was no longer pending.
     */
    public boolean cleanupOnTimeout(SentSmsMessage message) {
      final boolean answer = sentMessages.containsKey(message.getUniqueKey());
      if (answer) {
        sentMessages.remove(message.getUniqueKey());
      }
      return answer;
    }
    
    /**
     * Absent means the intent carries no message data at all; an exception means it carries data
     * that matches no pending message or lacks the part index.
     */
    public Optional<SentSmsMessage> fromReceivedIntent(Intent intent)
        throws CannotLocateMessageException {
      Bundle extraData = intent.getExtras();
      if (extraData == null) {
        Log.e(TAG, "Cannot find SentSmsMessage from intent. No extra data. ");
        return Optional.<SentSmsMessage>absent();
      }
      
      Bundle smsMessagingInfo = extraData.getBundle(SentSmsMessage.INTENT_EXTRA_KEY);
      if (smsMessagingInfo == null) {
        Log.e(TAG, "Cannot find SentSmsMessage from intent. No extra data for SMS key. ");
        return Optional.<SentSmsMessage>absent();
      }
      
      final String uniqueKey = smsMessagingInfo.getString(INTENT_EXTRA_KEY_MESSAGE_ID);
      if (!sentMessages.containsKey(uniqueKey)) {
        Log.e(TAG, String.format(
            "Cannot find SentSmsMessage from intent. "
            + "Unique key not associated with message %s. ",
            uniqueKey));
        throw new CannotLocateMessageException(
            "Error, cannot find the SMS from an intent with key " + uniqueKey);
      }
      
      SentSmsMessage answer = sentMessages.get(uniqueKey);
      
      // encodeToIntents numbers parts from 0, so -1 can only mean the index is missing; the index
      // is not otherwise used, as each valid intent counts one part.
      int shard = smsMessagingInfo.getInt(INTENT_EXTRA_KEY_SHARD_NUM, -1);
      if (shard == -1) {
        Log.e(TAG, String.format(
            "Cannot find shard for SMS %d id %s",
            shard,
            uniqueKey));
        throw new CannotLocateMessageException(
            "Error, cannot find the SMS from an intent with key " + uniqueKey);
      }
      // With a text split into 3 parts, the third counted broadcast makes receivedShards equal 3,
      // the message leaves the map, and a further broadcast with the same key throws.
      answer.markShardReceived();
      if (answer.receivedAllShards()) {
        sentMessages.remove(uniqueKey);
        // Both branches return the message; callers learn whether it is complete from
        // receivedAllShards.
        return Optional.of(answer);
      } else {
        return Optional.of(answer);
      }
    }
  }
  
  /**
   * Thrown when we cannot locate an SMS message from an intent.
   */
  public static class CannotLocateMessageException extends Exception {
    public CannotLocateMessageException(String msg) {
      super(msg);
    }
  }
  
  /**
   * Thrown when the phone does not support SMS but we ask it to send
   * SMS.
   */
  public static class DoesNotSupportSmsException extends Exception {
    public DoesNotSupportSmsException(String msg) {
      super(msg);
    }
  }
  
  private SentSmsMessage(String target, String message, BigInteger messageId) {
    // An empty address fails here with IllegalArgumentException; a null one passes this check and
    // fails on the next line with NullPointerException.
    Preconditions.checkArgument(!"".equals(target));
    this.address = Preconditions.checkNotNull(target);
    this.message = Preconditions.checkNotNull(message);
    this.messageId = Preconditions.checkNotNull(messageId);
    
    // Splitting happens once here using the platform SmsManager directly, not the injected
    // dependency, so shards and the per-part intents built from them match in count.
    this.shards = SmsManager.getDefault().divideMessage(getMessage());
  }
  
  public String getAddress() {
    return address;
  }
  
  public String getMessage() {
    return message;
  }
  
  /**
   * Intents don't work with equality and hashcodes.
   * This is the indirection.
   * 
   * The key pairs the sent intents with this message. It is unique
   * only within the lifetime of this application.
   */
  public String getUniqueKey() {
    // BigInteger.toString falls back to base 10 when the radix exceeds Character.MAX_RADIX (36),
    // so 64 yields plain decimal, e.g. id 12 gives "12".
    return messageId.toString(UNIQUE_KEY_BASE);
  }
  
  public boolean receivedAllShards() {
    // Counts broadcasts, not distinct indexes, so two broadcasts for the same part count as two.
    return receivedShards == shards.size();
  }
  
  private void markShardReceived() {
    receivedShards++;
  }
  
  /**
   * Dependency injection mechanism for the SMS manager.
   */
  interface SmsManagerDependency {
    public void sendMultipartTextMessage(
        String destAddress,
        ArrayList<String> message,
        ArrayList<PendingIntent> sentIntent);
    public String getDefaultSmsPackage(Context context);
    public boolean supportsSms(Context context);
  }
  
  public static final SmsManagerDependency DEFAULT_SMS_MANAGER = new SmsManagerDependency() {
    @Override
    public void sendMultipartTextMessage(String destAddress, ArrayList<String> message,
        ArrayList<PendingIntent> sentIntent) {
      // Passes null for the service centre and for delivery intents, so only sent-status
      // broadcasts come back.
      SmsManager.getDefault()
      .sendMultipartTextMessage(destAddress, null, message, sentIntent, null);
    }

    @Override
    public String getDefaultSmsPackage(Context context) {
      // Telephony.Sms.getDefaultSmsPackage exists from KitKat on; earlier versions report null,
      // which DefaultSmsAppRegistrationService treats as a registration failure.
      return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) ? null
          : Telephony.Sms.getDefaultSmsPackage(context));
    }

    @Override
    public boolean supportsSms(Context context) {
      // Devices without the telephony feature are treated as unable to send SMS.
      return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
  };
  
  public void send(Context context, SmsManagerDependency smsManager)
      throws DoesNotSupportSmsException {
    // Some phones just don't do SMS.
    if (!smsManager.supportsSms(context)) {
      // The exception message is the localized resource text.
      throw new DoesNotSupportSmsException(
          context.getResources()
              .getString(R.string.sms_error_does_not_support));
    }
    
    final ArrayList<Intent> intents = encodeToIntents();
    final ArrayList<PendingIntent> sendIntentList = new ArrayList<PendingIntent>();
    for (int i = 0; i < intents.size(); i++) {
      // One broadcast PendingIntent per part, in part order, with the message id as request code;
      // the list lines up index by index with shards.
      sendIntentList.add(PendingIntent.getBroadcast(
          context,
          messageId.intValue(),
          intents.get(i),
          PendingIntent.FLAG_UPDATE_CURRENT));
    }
    
    // The dependency receives the parts split in the constructor alongside their pending intents.
    smsManager.sendMultipartTextMessage(
        address,
        shards,
        sendIntentList);
  }
  
  @VisibleForTesting
  ArrayList<Intent> encodeToIntents() {
    final ArrayList<Intent> intents = new ArrayList<Intent>();
    // Each part gets its own intent with action INTENT_FILTER_SENT and a nested bundle holding its
    // 0-based index and the message's unique key, which fromReceivedIntent reads back.
    for (int i = 0; i < this.shards.size(); i++) {
      final Bundle extra = new Bundle();
      extra.putInt(INTENT_EXTRA_KEY_SHARD_NUM, i);
      extra.putString(INTENT_EXTRA_KEY_MESSAGE_ID, getUniqueKey());
      
      final Intent intent = new Intent(INTENT_FILTER_SENT)
          .putExtra(INTENT_EXTRA_KEY, extra);
      intents.add(intent);
    }
    return intents;
  }
}
