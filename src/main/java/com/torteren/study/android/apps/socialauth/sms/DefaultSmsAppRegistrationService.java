/*
 * Hands the default SMS app role to this app and back again through the system change-default
 * intent. register records, once, which package held the role in a private preferences file, then
 * asks for the switch; unregister asks to give the role back to that recorded package. Both start
 * the request with DEFAULT_SMS_CHANGE_REQUEST_CODE on the wrapped activity, so the answer arrives
 * in that activity's onActivityResult.
 */
package com.torteren.study.android.apps.socialauth.sms;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

/**
 * Promotes and demotes the app from/to default SMS provider.
 */
public class DefaultSmsAppRegistrationService {
  public static class RegistrationException extends Exception {
    public RegistrationException(String msg) { super(msg); }
  }
  
  /**
   * SendSmsActivity.onActivityResult matches this code to recognise the answer to either request.
   */
  public static final int DEFAULT_SMS_CHANGE_REQUEST_CODE = 0;
  
  /**
   * Preferences key, for remembering the default SMS app before we changed it.
   */
  private static final String PREFKEY_PREV_DEFAULT_APP = "default.sms.app";
  
  /**
   * Name of the preferences file used by this service.
   */
  @VisibleForTesting
  static final String PREFKEY_SMS_REGISTERER = "sms.DefaultSmsAppRegistrationService";
  
  private final Activity activity;
  private final SentSmsMessage.SmsManagerDependency manager;
  
  public DefaultSmsAppRegistrationService(
      Activity activity,
      SentSmsMessage.SmsManagerDependency manager) {
    this.activity = Preconditions.checkNotNull(activity);
    this.manager = Preconditions.checkNotNull(manager);
  }
  
  /**
   * Promotes this app to default SMS app.
   */
  public void register() throws RegistrationException {
    SharedPreferences prefs = activity.getSharedPreferences(
        DefaultSmsAppRegistrationService.PREFKEY_SMS_REGISTERER,
        Activity.MODE_PRIVATE);
    
    // The recorded package is never cleared here, so once it is stored every later register reuses
    // it instead of querying again.
    String oldDefaultSmsProvider = prefs.getString(PREFKEY_PREV_DEFAULT_APP, null);
    if (oldDefaultSmsProvider == null) {
      oldDefaultSmsProvider = manager.getDefaultSmsPackage(activity);
      // A null package (DEFAULT_SMS_MANAGER returns null before KitKat) or this app already
      // holding the role leaves nothing to restore later, so registration fails before anything is
      // recorded.
      if (oldDefaultSmsProvider == null ||
          activity.getPackageName().equals(oldDefaultSmsProvider)) {
        throw new RegistrationException(
            String.format("Cannot register app; prev default SMS app: %s",
                oldDefaultSmsProvider));
      }
      prefs.edit().putString(PREFKEY_PREV_DEFAULT_APP, oldDefaultSmsProvider)
      .apply();
    }
    
    // When the app already holds the role no dialog is shown and no result callback follows.
    if (!isDefaultSmsApp()) {
      // Ask the user to make this app the default SMS app.
      activity.startActivityForResult(
          new Intent("android.provider.Telephony.ACTION_CHANGE_DEFAULT")
              .putExtra(
                  "package",
                  activity.getPackageName()),
          DEFAULT_SMS_CHANGE_REQUEST_CODE);
    }
  }
  
  /**
   * Remove this from default SMS provider.
   *
   * @see #register()
   */
  public void unregister() throws RegistrationException {
    String oldDefaultSmsApp = activity.getSharedPreferences(
        PREFKEY_SMS_REGISTERER,
        Activity.MODE_PRIVATE)
        .getString(PREFKEY_PREV_DEFAULT_APP, null);
    
    if (isDefaultSmsApp()) {
      // Nothing happens unless this app holds the role; in that case the call returns quietly even
      // if no package was ever recorded.
      if (oldDefaultSmsApp == null || activity.getPackageName().equals(oldDefaultSmsApp)) {
        throw new RegistrationException(
            String.format("Cannot unregister app; prev default SMS app: %s",
                oldDefaultSmsApp));
      }
      activity.startActivityForResult(
          new Intent("android.provider.Telephony.ACTION_CHANGE_DEFAULT")
              .putExtra(
                  "package",
                  oldDefaultSmsApp),
          DEFAULT_SMS_CHANGE_REQUEST_CODE);
    }
  }
  
  public boolean isDefaultSmsApp() {
    return activity.getPackageName().equals(manager.getDefaultSmsPackage(activity));
  }
}
