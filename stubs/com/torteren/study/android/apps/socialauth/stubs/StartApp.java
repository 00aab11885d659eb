package com.torteren.study.android.apps.socialauth.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start command, with Robolectric standing in for the phone: puts sample device data
 * into the provider stand-in, starts the launcher activity that the manifest names, and prints
 * what the screen shows. A run, not a test: it asserts nothing, and the normal test run leaves it
 * out (README: Start).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void start() throws Exception {
    DeviceDataProvider.install().withSampleData();
    Context context = RuntimeEnvironment.getApplication();
    Intent launch = context.getPackageManager()
        .getLaunchIntentForPackage(context.getPackageName());
    Activity activity = Robolectric.buildActivity(
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
        .setup().get();
    System.out.println("Screen: " + activity.getClass().getSimpleName());
    System.out.println("Title: " + ((ActionBarActivity) activity).getSupportActionBar().getTitle());
    System.out.println("Subtitle: "
        + ((ActionBarActivity) activity).getSupportActionBar().getSubtitle());
    print(activity.findViewById(android.R.id.content));
  }

  private static void print(View view) {
    if (view instanceof Button) {
      System.out.println("[" + ((Button) view).getText() + "]");
    } else if (view instanceof TextView) {
      System.out.println(((TextView) view).getText());
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
