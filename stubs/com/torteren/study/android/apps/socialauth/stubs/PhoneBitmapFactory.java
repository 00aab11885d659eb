package com.torteren.study.android.apps.socialauth.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * Stand-in for the phone's BitmapFactory on a missing stream: a phone returns null when there is
 * no stream to decode, where Robolectric's shadow throws. Every other call stays Robolectric's.
 * Registered in robolectric.properties.
 */
@Implements(BitmapFactory.class)
public class PhoneBitmapFactory extends ShadowBitmapFactory {

  @Implementation
  protected static Bitmap decodeStream(InputStream stream) {
    return stream == null ? null : ShadowBitmapFactory.decodeStream(stream);
  }
}
