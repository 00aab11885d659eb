package com.google.common.time;

import com.google.common.base.Preconditions;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.ReadableInstant;

/**
 * Provides access to the current date and time in a given time zone.
 *
 */
public class LocalClock {
  private final Clock clock;
  private final DateTimeZone zone;

  @Inject
  public LocalClock(final Clock clock, final DateTimeZone zone) {
    this.clock = Preconditions.checkNotNull(clock);
    this.zone = Preconditions.checkNotNull(zone);
  }

  public DateTime now() {
    return clock.now().toDateTime(zone);
  }

  public LocalDate today() {
    // Each call reads the clock separately, so today(), yesterday() or tomorrow() taken in
    // separate calls can fall on different sides of midnight.
    return new LocalDate(clock.now(), zone);
  }

  public LocalDate yesterday() {
    return new LocalDate(clock.now(), zone).minusDays(1);
  }

  public LocalDate tomorrow() {
    return new LocalDate(clock.now(), zone).plusDays(1);
  }

  /**
   * Returns the starting time of the current day.
   */
  public DateTime startOfToday() {
    // now() carries this clock's zone, so the day starts at local midnight in that zone.
    return TimeUtil.startOfDay(now());
  }

  /**
   * Returns true if the provided instant lies on the current day.
   *
   * @param instant instant to be checked if today
   */
  public boolean isToday(ReadableInstant instant) {
    // Compares calendar dates in this clock's zone, whatever zone the instant itself carries.
    return new LocalDate(Preconditions.checkNotNull(instant), zone).equals(today());
  }

  /**
   * Returns the current time.
   */
  public LocalTime timeOfDay() {
    return new LocalTime(now(), zone);
  }

  /**
   * Returns the time difference of the provided {@link DateTimeZone} relative
   * to this clock's time zone.
   *
   * @param otherZone the time zone to compare against
   * @return the number of minutes the otherZone is offset from this
   *         clock's time zone
   */
  public int timeDifference(final DateTimeZone otherZone) {
    final DateTime now = now();
    // Both offsets are taken at the same instant, so daylight saving in either zone is applied as
    // of now. Offsets are in milliseconds: there=+3600000 and here=0 gives 60.
    final int here = now.getZone().getOffset(now);
    final int there = otherZone.getOffset(now);

    return (there - here) / 60000;
  }
}
