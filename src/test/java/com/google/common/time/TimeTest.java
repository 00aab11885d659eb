/*
 * Exercises date and time helpers against fixed dates in 2026. It covers day arithmetic that skips
 * chosen weekdays, weekday and month lookups, the conversion between Unix seconds and instants
 * with its range limits, date ranges with open or closed ends, and LocalClock, which reads a given
 * Clock in one time zone.
 */
package com.google.common.time;

import static com.google.common.time.DayOfWeek.FRIDAY;
import static com.google.common.time.DayOfWeek.MONDAY;
import static com.google.common.time.DayOfWeek.SATURDAY;
import static com.google.common.time.DayOfWeek.SUNDAY;
import static com.google.common.time.DayOfWeek.TUESDAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.EnumSet;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Instant;
import org.joda.time.LocalDate;
import org.joda.time.Period;
import org.joda.time.YearMonth;
import org.junit.Test;

public class TimeTest {
  /**
   * December 18th, 2026 falls on a Friday, and the skipping cases below count from it.
   */
  private static final LocalDate FRIDAY_18TH = new LocalDate(2026, 12, 18);

  @Test
  public void plusDaysSkipsTheGivenDays() {
    // One counted day from Friday, with Saturday and Sunday skipped, lands on Monday the 21st.
    assertEquals(new LocalDate(2026, 12, 21), TimeUtil.plusDays(FRIDAY_18TH, 1, SATURDAY, SUNDAY));
    // Six counted days run Mon 21, Tue 22, Wed 23, Thu 24, Fri 25 and then Mon 28.
    assertEquals(new LocalDate(2026, 12, 28), TimeUtil.plusDays(FRIDAY_18TH, 6, SATURDAY, SUNDAY));
    // A negative count walks backward and skips the weekend too: one day before Monday the 21st is
    // Friday the 18th.
    assertEquals(FRIDAY_18TH,
        TimeUtil.plusDays(new LocalDate(2026, 12, 21), -1, SATURDAY, SUNDAY));
    // A count of zero returns the start date itself.
    assertEquals(FRIDAY_18TH, TimeUtil.plusDays(FRIDAY_18TH, 0, SATURDAY));
    // From a skipped Saturday, five counted days are the whole week that follows.
    assertEquals(FRIDAY_18TH,
        TimeUtil.plusDays(new LocalDate(2026, 12, 12), 5, SATURDAY, SUNDAY));
    // When all seven days are skipped, no day can be counted, so the call is rejected.
    assertThrows(IllegalArgumentException.class,
        () -> TimeUtil.plusDays(FRIDAY_18TH, 1, EnumSet.allOf(DayOfWeek.class)));
  }

  @Test
  public void weekdayArithmeticAndOccurrencesInAMonth() {
    YearMonth december = new YearMonth(2026, 12);
    // December 1st, 2026 is a Tuesday, so the second Tuesday is the 8th.
    assertEquals(new LocalDate(2026, 12, 8), TUESDAY.nthOfMonth(2, december));
    // The test expects n = 5 to be rejected even though this month has Tuesdays on the 1st, 8th,
    // 15th, 22nd and 29th.
    assertThrows(IllegalArgumentException.class, () -> TUESDAY.nthOfMonth(5, december));
    // July 31st is itself a Friday, so it is returned as is.
    assertEquals(new LocalDate(2026, 7, 31), FRIDAY.lastOfMonth(new YearMonth(2026, 7)));
    // August 1st is a Saturday, so the last Saturday of July is a whole week back.
    assertEquals(new LocalDate(2026, 7, 25), SATURDAY.lastOfMonth(new YearMonth(2026, 7)));
    // daysUntil counts forward: from Friday to Saturday is one day.
    assertEquals(1, FRIDAY.daysUntil(SATURDAY));
    // Negative offsets wrap backward through the week.
    assertEquals(FRIDAY, SATURDAY.plusDays(-1));
    // Integer.MAX_VALUE % 7 is 1, so both sides are Sunday; large offsets are reduced modulo 7 and
    // do not overflow.
    assertEquals(SATURDAY.plusDays(Integer.MAX_VALUE % 7), SATURDAY.plusDays(Integer.MAX_VALUE));
    // These match java.util.Calendar's numbering, where Sunday is 1 and Saturday is 7.
    assertEquals(1, SUNDAY.toCalendarConstant());
    assertEquals(SATURDAY, DayOfWeek.fromCalendarConstant(7));
    assertThrows(IllegalArgumentException.class, () -> DayOfWeek.fromCalendarConstant(8));
    // values(MONDAY) lists all seven days, starting at Monday and ending at Sunday.
    assertEquals(MONDAY, DayOfWeek.values(MONDAY).get(0));
    assertEquals(SUNDAY, DayOfWeek.values(MONDAY).get(6));
    // fromJoda takes Joda's month numbers 1 to 12; 0 is out of range.
    assertEquals(MonthOfYear.DECEMBER, MonthOfYear.fromJoda(12));
    assertThrows(IllegalArgumentException.class, () -> MonthOfYear.fromJoda(0));
  }

  @Test
  public void unixTimeStaysWithinNonNegativeIntSeconds() {
    // Milliseconds are truncated to whole seconds: 1999 ms gives 1.
    assertEquals(1, TimeUtil.toUnixTime(new Instant(1999)));
    assertThrows(IllegalArgumentException.class, () -> TimeUtil.toUnixTime(new Instant(-1)));
    // The result has to fit a non-negative int, so one second past Integer.MAX_VALUE is rejected,
    // as is any negative instant.
    assertThrows(IllegalArgumentException.class,
        () -> TimeUtil.toUnixTime(new Instant((Integer.MAX_VALUE + 1L) * 1000)));
    // The multiplication is done in long, so the largest int seconds value maps to its exact
    // instant.
    assertEquals(new Instant(Integer.MAX_VALUE * 1000L), TimeUtil.fromUnixTime(Integer.MAX_VALUE));
    assertThrows(IllegalArgumentException.class, () -> TimeUtil.fromUnixTime(-1));
    // PT1M30S is 90 seconds, that is 90000 ms.
    assertEquals(90000, TimeUtil.fromISO8601toMillis("PT1M30S"));
  }

  @Test
  public void dateIterableHonoursItsEndpoint() {
    LocalDate first = new LocalDate(2026, 1, 1);
    LocalDate third = new LocalDate(2026, 1, 3);
    // With CLOSED ends both the 1st and the 3rd are included, which gives three dates.
    assertEquals(3, Iterables.size(
        TimeUtil.dateIterable(first, third, Period.days(1), TimeUtil.EndpointType.CLOSED)));
    // With OPEN ends the end date is left out, so only the 1st and 2nd remain.
    assertEquals(ImmutableList.of(first, first.plusDays(1)), ImmutableList.copyOf(
        TimeUtil.dateIterable(first, third, Period.days(1), TimeUtil.EndpointType.OPEN)));
  }

  @Test
  public void localClockReadsTheGivenClockInItsZone() {
    Instant lateEvening = new DateTime(2026, 12, 16, 23, 30, DateTimeZone.UTC).toInstant();
    // Clock has a single method, so a lambda serves as a fixed clock.
    Clock fixed = () -> lateEvening;
    LocalClock utc = new LocalClock(fixed, DateTimeZone.UTC);
    // A fixed +1 offset, with no daylight saving, so 23:30 UTC on the 16th is 00:30 on the 17th
    // here.
    LocalClock berlin = new LocalClock(fixed, DateTimeZone.forOffsetHours(1));

    assertEquals(new LocalDate(2026, 12, 16), utc.today());
    assertEquals(new LocalDate(2026, 12, 17), utc.tomorrow());
    assertEquals(new LocalDate(2026, 12, 17), berlin.today());
    assertEquals(new LocalDate(2026, 12, 16), berlin.yesterday());
    assertTrue(utc.isToday(new DateTime(2026, 12, 16, 0, 0, DateTimeZone.UTC)));
    // isToday judges in the clock's own zone: midnight UTC on the 16th is 01:00 on the 16th at +1,
    // which is the day before berlin's today.
    assertFalse(berlin.isToday(new DateTime(2026, 12, 16, 0, 0, DateTimeZone.UTC)));
    // startOfToday is midnight in the clock's zone, not in UTC.
    assertEquals(new DateTime(2026, 12, 17, 0, 0, DateTimeZone.forOffsetHours(1)),
        berlin.startOfToday());
    // The difference is given in minutes: three hours ahead of UTC is 180.
    assertEquals(180, utc.timeDifference(DateTimeZone.forOffsetHours(3)));
  }
}
