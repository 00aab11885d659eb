package com.google.common.time;

import com.google.common.base.Preconditions;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.LocalDate;
import org.joda.time.Months;
import org.joda.time.Period;
import org.joda.time.ReadableDateTime;
import org.joda.time.ReadableDuration;
import org.joda.time.ReadableInstant;
import org.joda.time.ReadablePeriod;
import org.joda.time.YearMonth;
import org.joda.time.format.ISOPeriodFormat;

/**
 * Useful time functions.
 *
 */
public final class TimeUtil {

  private TimeUtil() {
  }

  /**
   * The America/Los_Angeles time zone.
   */
  public static final DateTimeZone GOOGLE_TIME_ZONE =
      DateTimeZone.forID("America/Los_Angeles");

  /**
   * Convert an instant into a java.sql.Timestamp.
   */
  public static Timestamp toTimestamp(ReadableInstant in) {
    // sql timestamp expects millisec precision
    return new Timestamp(in.getMillis());
  }

  /**
   * Convert an instant into a unix timestamp, in seconds. A convenience
   * function that should only be used for interoperating with unix systems.
   * Use other methods in preference to this one.
   */
  public static int toUnixTime(ReadableInstant in) {
    final long millis = in.getMillis();
    // The result must fit a nonnegative int of seconds: from the epoch up to Integer.MAX_VALUE
    // seconds.
    Preconditions.checkArgument(millis >= 0L, "too early: %s", in);
    // Truncates sub-second parts: 1999 ms becomes 1 s.
    final long secs = TimeUnit.MILLISECONDS.toSeconds(millis);
    Preconditions.checkArgument(secs <= Integer.MAX_VALUE, "too late: %s", in);
    return (int) secs;
  }

  /**
   * Converts a unix timestamp, in seconds, into a new Instant. 
   * Very much not recommended, but sometimes useful to interop with unix.
   */
  public static Instant fromUnixTime(int s) {
    Preconditions.checkArgument(s >= 0, "must be nonnegative: %s", s);
    return new Instant(TimeUnit.SECONDS.toMillis(s));
  }

  
  /**
   * Converts a unix timestamp, in seconds, into a new DateTime in a
   * particular timezone. Not recommended, but sometimes useful for
   * interoping with unix.
   */
  public static DateTime fromUnixTime(int s, DateTimeZone zone) {
    Preconditions.checkArgument(s >= 0, "must be nonnegative: %s", s);
    return new DateTime(TimeUnit.SECONDS.toMillis(s), Preconditions.checkNotNull(zone));
  }

  public static long fromISO8601toMillis(String s) {
    // "PT1M30S" parses to 90 seconds, which gives 90000 ms.
    return TimeUnit.SECONDS.toMillis(ISOPeriodFormat.standard().parsePeriod(
        s).toStandardSeconds().getSeconds());
  }

  /**
   * Get the first instant of the day, in the time zone of the given date time.
   */
  public static DateTime startOfDay(ReadableDateTime dateTime) {
    // Floors to midnight in the date time's own zone, not in any fixed zone.
    return dateTime.toDateTime().dayOfMonth().roundFloorCopy();
  }

  public static DateTime startOfMonth(ReadableDateTime dateTime) {
    return dateTime.toDateTime().monthOfYear().roundFloorCopy();
  }

  /* Iterator Methods
   *
   * starting from <from>, returning elements of the type <from> that
   * are within <to>, and stepping by <step>.
   */

  /**
   * Defines whether the end-point of an iterable sequence is to be included
   * or excluded.
   */
  public enum EndpointType {
    CLOSED {
      @Override public boolean shouldContinue(int compareToResult) {
        return compareToResult <= 0;
      }
      @Override public String getBracket() {
        return "]";
      }
    },
    OPEN {
      @Override public boolean shouldContinue(int compareToResult) {
        return compareToResult < 0;
      }
      @Override public String getBracket() {
        return ")";
      }
    };

    /**
     * Takes compare(current, to): CLOSED keeps an element equal to "to", while OPEN stops there.
     */
    public abstract boolean shouldContinue(int compareToResult);
    public abstract String getBracket();
  };

  public static Iterable<DateTime> dateIterable(ReadableDateTime from,
      ReadableDateTime to, ReadablePeriod step, EndpointType endpointType) {
    return new JodaDateIterable<DateTime, Period>(from.toDateTime(),
        to.toDateTime(), step.toPeriod(), DATE_TIME_ADVANCER, endpointType);
  }

  public static Iterable<Instant> dateIterable(ReadableInstant from,
      ReadableInstant to, ReadableDuration step, EndpointType endpointType) {
    return new JodaDateIterable<Instant, Duration>(from.toInstant(),
        to.toInstant(), step.toDuration(), INSTANT_ADVANCER, endpointType);
  }

  public static Iterable<LocalDate> dateIterable(LocalDate from, LocalDate to,
      ReadablePeriod step, EndpointType endpointType) {
    return new JodaDateIterable<LocalDate, Period>(from, to, step.toPeriod(),
        LOCAL_DATE_ADVANCER, endpointType);
  }

  private interface Advancer<D, S> {
    D advance(D date, int n, S step);
  }

  private static class JodaDateIterable<D extends Comparable, S> implements
      Iterable<D> {

    final D from;

    final D to;

    final S step;

    final Advancer<D, S> advancer;

    final EndpointType endpointType;

    JodaDateIterable(D start, D end, S step, Advancer<D, S> advancer,
        EndpointType endpointType) {
      this.from = Preconditions.checkNotNull(start);
      this.to = Preconditions.checkNotNull(end);
      this.step = Preconditions.checkNotNull(step);
      this.advancer = Preconditions.checkNotNull(advancer);
      this.endpointType = Preconditions.checkNotNull(endpointType);
    }

    @Override public Iterator<D> iterator() {
      return new AbstractIterator<D>() {
        // Starts at 0, so "from" is the first element if it passes the endpoint test. If "from" is
        // already past "to", the sequence is empty.
        int i = 0;

        @Override protected D computeNext() {
          // each element is computed from the start to avoid accumulating drift
          D next = advancer.advance(from, i, step);
          ++i;
          // Iteration ends at the first element past the endpoint. A step that never moves toward
          // "to", such as a zero step with "from" before "to", gives an unbounded sequence.
          final int cmp = Ordering.natural().compare(next, to);
          if (!endpointType.shouldContinue(cmp)) {
            next = endOfData();
          }
          return next;
        }
      };
    }

    @Override public String toString() {
      // Always opens with "[" because "from" is always a candidate element; only the closing
      // bracket depends on endpointType.
      return String.format("{%s%s, %s%s, every %s}",
          "[", from,
          to, endpointType.getBracket(),
          step);
    }
  }

  private static final Advancer<DateTime, Period> DATE_TIME_ADVANCER =
      new Advancer<DateTime, Period>() {
        // Adds step n times in one go: from Jan 31 with P1M, n=1 gives the end of February and n=2
        // gives Mar 31. Repeated single additions would stay pinned at the 28th or 29th.
        @Override public DateTime advance(DateTime date, int n, Period step) {
          return date.withPeriodAdded(step, n);
        }
      };

  private static final Advancer<Instant, Duration> INSTANT_ADVANCER =
      new Advancer<Instant, Duration>() {
        @Override public Instant advance(Instant date, int n, Duration step) {
          return date.withDurationAdded(step, n);
        }
      };

  private static final Advancer<LocalDate, Period> LOCAL_DATE_ADVANCER =
      new Advancer<LocalDate, Period>() {
        @Override public LocalDate advance(LocalDate date, int n, Period step) {
          return date.withPeriodAdded(step, n);
        }
      };

  /**
   * return a new {@link LocalDate} by advancing the <tt>start</tt>
   * {@link LocalDate} by <tt>n</tt> days, skipping over <tt>skipDay</tt> and
   * any of <tt>otherSkipDays</tt>.
   *
   * @param start the initial date to advance from
   * @param n the number of days to advance (<tt>n>0</tt>) or retreat
   *     (<tt>n<0</tt>)
   * @return the <tt>start</tt> with <tt>n</tt> unskipped days added to it.
   * @throws IllegalArgumentException if all seven days of the week are skipped
   */
  public static LocalDate plusDays(LocalDate start, int n,
      DayOfWeek skipDay, DayOfWeek... otherSkipDays) {
    // An enum set collapses duplicates, so naming the same day twice skips it once.
    return plusDays(start, n, Sets.immutableEnumSet(skipDay, otherSkipDays));
  }

  /**
   * return a new {@link LocalDate} by advancing the <tt>start</tt> by
   * <tt>n</tt> days skipping the days in <tt>skipSet</tt>.
   *
   * @param start the initial date to advance from
   * @param n the number of days to advance (<tt>n>0</tt>) or retreat
   *     (<tt>n<0</tt>)
   * @return the <tt>start</tt> with <tt>n</tt> unskipped days added to it.
   * @throws IllegalArgumentException if <tt>skipSet</tt> contains all seven
   *     days of the week
   */
  public static LocalDate plusDays(LocalDate start, int n,
      Set<DayOfWeek> skipSet) {
    int skipSize = skipSet.size();
    // With all seven days skipped, the day-by-day loop below could never count a day.
    Preconditions.checkArgument(skipSize < 7, "Must count at least one day of week");
    Preconditions.checkNotNull(start);
    if (n == 0) {
      return start;
    }
    LocalDate result = new LocalDate(start);
    int unskippedDaysPerWeek = 7 - skipSize;
    int increment = Integer.signum(n);
    // whole weeks first, then step day by day over the remainder, which keeps at least one day
    // so that a skipped start day never stays the result
    int weeks = (n - increment) / unskippedDaysPerWeek;
    result = result.plusWeeks(weeks);
    int i = n - (unskippedDaysPerWeek * weeks);
    while (i != 0) {
      // Moves before checking, so start itself is never tested and may be a skipped day.
      result = result.plusDays(increment);
      DayOfWeek dayOfWeek = DayOfWeek.of(result);
      if (skipSet.contains(dayOfWeek)) {
        continue;
      }
      i -= increment;
    }
    return result;
  }

  public static DiscreteDomain<LocalDate> localDateDomain() {
    return LocalDateDomain.INSTANCE;
  }

  private static class LocalDateDomain extends DiscreteDomain<LocalDate> {
    /**
     * Stateless, so a single shared instance serves every caller.
     */
    final static LocalDateDomain INSTANCE = new LocalDateDomain();

    /**
     * {@inheritDoc}
     *
     * @return the number of days between {@code start} and {@code end}
     */
    @Override public long distance(LocalDate start, LocalDate end) {
      // Negative when end is before start.
      return Days.daysBetween(start, end).getDays();
    }

    @Override public LocalDate next(LocalDate value) {
      return value.plusDays(1);
    }

    @Override public LocalDate previous(LocalDate value) {
      return value.minusDays(1);
    }
  }

  public static DiscreteDomain<YearMonth> yearMonthDomain() {
    return YearMonthDomain.INSTANCE;
  }

  private static class YearMonthDomain extends DiscreteDomain<YearMonth> {
    final static YearMonthDomain INSTANCE = new YearMonthDomain();

    @Override public long distance(YearMonth start, YearMonth end) {
      return Months.monthsBetween(start, end).getMonths();
    }

    @Override public YearMonth next(YearMonth yearmonth) {
      return yearmonth.plusMonths(1);
    }

    @Override public YearMonth previous(YearMonth yearmonth) {
      return yearmonth.minusMonths(1);
    }
  }

}
