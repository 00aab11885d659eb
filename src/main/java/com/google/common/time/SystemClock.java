package com.google.common.time;

import org.joda.time.Instant;

/**
 * A {@link Clock} that reads the system's current time.
 */
public class SystemClock implements Clock {
  @Override
  public Instant now() {
    return new Instant();
  }
}
