package com.torteren.study.android.apps.socialauth;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.MoreExecutors;
import com.torteren.study.android.apps.socialauth.stubs.DeviceDataProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts screens as the app does and presses their buttons, for the screen tests. */
public final class Screens {
  private Screens() {
  }

  /** Runs AsyncTasks on the calling thread and puts the sample data on the device. */
  public static void setUpDevice() {
    ShadowPausedAsyncTask.overrideExecutor(MoreExecutors.directExecutor());
    DeviceDataProvider.install().withSampleData();
  }

  /** An intent carrying the selected lookup keys as the wizard hands them on. */
  public static Intent withSelection(String... keys) {
    Bundle bundle = new Bundle();
    bundle.putStringArrayList(ShowSelectionActivity.SAVED_ITEMS, Lists.newArrayList(keys));
    return new Intent().putExtra(ShowSelectionActivity.EXTRA_SAVED_ITEMS_KEY, bundle);
  }

  public static <T extends Activity> T start(Class<T> screen, Intent intent) {
    T activity = Robolectric.buildActivity(screen, intent).setup().get();
    shadowOf(getMainLooper()).idle();
    return activity;
  }

  /** Starts the screen that the activity asked for last, as the system would. */
  public static <T extends Activity> T next(Activity from, Class<T> expected) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(expected.getName(), intent.getComponent().getClassName());
    return start(expected, intent);
  }

  /** Clicks the button labelled with the given string. */
  public static void click(Activity activity, int label) {
    assertTrue(click(activity.findViewById(android.R.id.content), activity.getString(label)));
    shadowOf(getMainLooper()).idle();
  }

  private static boolean click(View view, String label) {
    if (view instanceof Button && ((Button) view).getText().toString().equals(label)) {
      return view.performClick();
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        if (click(((ViewGroup) view).getChildAt(i), label)) {
          return true;
        }
      }
    }
    return false;
  }
}
