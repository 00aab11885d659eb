package com.torteren.study.android.apps.socialauth.stubs;

import android.os.Binder;
import android.os.IBinder;

import com.android.internal.telephony.ISms;

import java.lang.reflect.Proxy;

import org.robolectric.shadows.ShadowServiceManager;

/**
 * Stand-in for the phone's SMS service ("isms"), which Robolectric does not register: without it
 * the platform SmsManager refuses to split or send a message. Sending itself is recorded by
 * Robolectric's ShadowSmsManager. Install it before each use; Android caches the service.
 */
public final class PhoneSmsService {
  private PhoneSmsService() {
  }

  public static void install() {
    final IBinder binder = new Binder();
    ISms service = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
        new Class<?>[] {ISms.class}, (proxy, method, args) -> {
          switch (method.getName()) {
            case "asBinder":
              return binder;
            case "getPreferredSmsSubscription":
              // The phone's one SIM.
              return 1;
            case "isImsSmsSupportedForSubscriber":
              return false;
            default:
              throw new UnsupportedOperationException(method.getName());
          }
        });
    ShadowServiceManager.addBinderService("isms", ISms.class, service);
  }
}
