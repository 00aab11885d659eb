package com.google.common.time;

import org.joda.time.Instant;

/**
 * A source of the current instant, so that code reading the time can be given a fixed one.
 */
public interface Clock {
  /**
   * Returns the current instant.
   */
  Instant now();
}
