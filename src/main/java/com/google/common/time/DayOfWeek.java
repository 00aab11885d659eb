package com.google.common.time;

import com.google.common.annotations.GwtCompatible;
import com.google.common.annotations.GwtIncompatible;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTimeFieldType;
import org.joda.time.LocalDate;
import org.joda.time.ReadableDateTime;
import org.joda.time.ReadablePartial;

/**
 * Represents a day-of-week in the calendar.
 *
 * <p>To minimize confusion when interoperating between different date / time
 * libraries, this enum includes its own mapping for {@link #toJoda
 * joda-time dates} and {@link #toCalendarConstant calendars}.
 *
 */
@GwtCompatible(emulated = true)
public enum DayOfWeek {
  // not in alphabetical or numeric order
  SATURDAY(6), SUNDAY(7), MONDAY(1), TUESDAY(2),
  WEDNESDAY(3), THURSDAY(4), FRIDAY(5);

  /**
   * Joda constants run MONDAY=1 to SUNDAY=7, while ordinals start with SATURDAY=0. All day
   * arithmetic uses ordinals and VALUES, so the constants must stay in consecutive weekday order;
   * a rotation works, but a reordering does not.
   */
  private final int jodaConstant;
  private DayOfWeek(int jodaConstant) {
    this.jodaConstant = jodaConstant;
  }

  /**
   * Return the joda time DayOfWeek constant index associated with this enum
   * constant. Useful for migrating to joda time from Calendar.
   */
  public int toJoda() {
    return jodaConstant;
  }

  /**
   * Return the java.util.Calendar DayOfWeek constant index associated with this
   * enum constant. Useful for migrating to joda time from Calendar.
   */
  public int toCalendarConstant() {
    // Calendar counts SUNDAY=1 to SATURDAY=7: Joda SUNDAY 7 maps to 1, and MONDAY 1 maps to 2.
    return (jodaConstant < 7) ? jodaConstant + 1 : 1;
  }

  public static DayOfWeek fromJoda(int jodaConstant) {
    final DayOfWeek dow;
    switch (jodaConstant) {
      case 1: dow = MONDAY; break;
      case 2: dow = TUESDAY; break;
      case 3: dow = WEDNESDAY; break;
      case 4: dow = THURSDAY; break;
      case 5: dow = FRIDAY; break;
      case 6: dow = SATURDAY; break;
      case 7: dow = SUNDAY; break;
      default:
        throw new IllegalArgumentException("invalid Joda-Time day-of-week constant: "
            + jodaConstant);
    }
    return dow;
  }

  public static DayOfWeek fromCalendarConstant(int calendarConstant) {
    if (calendarConstant < 1 || calendarConstant > 7) {
      throw new IllegalArgumentException("invalid Calendar day-of-week constant: "
          + calendarConstant);
    }
    // The inverse mapping: Calendar 1 (Sunday) becomes Joda 7, and Calendar 7 (Saturday) becomes
    // Joda 6.
    return fromJoda(calendarConstant > 1 ? calendarConstant - 1 : 7);
  }

  @GwtIncompatible("ReadableDateTime")
  public static DayOfWeek of(ReadableDateTime dateTime) {
    return fromJoda(dateTime.getDayOfWeek());
  }

  @GwtIncompatible("ReadablePartial.get()")
  public static DayOfWeek of(ReadablePartial date) {
    return fromJoda(date.get(DateTimeFieldType.dayOfWeek()));
  }

  /**
   * Get a sequence of the 7 days of the week, starting with the
   * given {@link DayOfWeek}.
   */
  public static ImmutableList<DayOfWeek> values(DayOfWeek startWith) {
    // just some sugar to start the list at a given day, mostly for convenience
    Preconditions.checkNotNull(startWith);
    // With SATURDAY at ordinal 0, values(MONDAY) gives MONDAY through FRIDAY, then SATURDAY and
    // SUNDAY.
    return ImmutableList.<DayOfWeek>builder()
        .addAll(VALUES.subList(startWith.ordinal(), VALUES.size()))
        .addAll(VALUES.subList(0, startWith.ordinal()))
        .build();
  }

  public DayOfWeek plusDays(int days) {
    // Widening to long keeps ordinal() + Integer.MAX_VALUE from overflowing; negative days count
    // backwards.
    return VALUES.get(mod7(ordinal() + (long) days));
  }

  public DayOfWeek minusDays(int days) {
    return VALUES.get(mod7(ordinal() - (long) days));
  }

  private static int mod7(long a) {
    // Java's % keeps the sign of the dividend, so -3 % 7 is -3, which is corrected to 4.
    final int result = (int) (a % 7);
    return (result < 0) ? result + 7 : result;
  }

  /**
   * Returns the number of days until <tt>other</tt> day-of-week starting from
   * this one. An instance, <tt>d</tt>, of any {@link DayOfWeek} {@code d}
   * always satisfies the property
   *
   * <blockquote><pre>
   * <tt>d.plusDays(d.daysUntil(other)) == other</tt>
   * </pre></blockquote>
   *
   * for any {@link DayOfWeek} {@code other}. The number of days until a day is
   * always a number in the range <tt>[0..6]</tt>.
   *
   * @return The number of days until <tt>other</tt> starting at this instance
   */
  public int daysUntil(DayOfWeek other) {
    Preconditions.checkNotNull(other);
    // SATURDAY(0).daysUntil(FRIDAY(6)) is 6; FRIDAY.daysUntil(SATURDAY) is mod7(-6), which is 1.
    return mod7(other.ordinal() - this.ordinal());
  }

  /**
   * Returns the date of the <code>n</code>-th occurrence of this day-of-week
   * in the month whose month and year is determined by {@code monthYear}.
   * Note this function requires <tt>monthYear</tt> to be passed in (a
   * {@link ReadablePartial} that holds at least a
   * {@link DateTimeFieldType#year year} and a
   * {@link DateTimeFieldType#monthOfYear monthOfYear} field), but does not use
   * the day fields of <tt>monthYear</tt>.
   *
   * @param n which occurrence of the day of week, in range 1-4
   * @param monthYear {@link ReadablePartial}
   */
  @GwtIncompatible("ReadablePartial.get()")
  public LocalDate nthOfMonth(int n, ReadablePartial monthYear) {
    Preconditions.checkNotNull(monthYear);
    // Every month has at least four of each weekday, but a fifth may not exist.
    Preconditions.checkArgument(n >= 1 && n <= 4, "n must be in range 1-4 inclusive");
    // The general idea is to get the first desired day-of-week from the 1st day
    // of the month and add a few weeks until the n-th is reached.
    int year = monthYear.get(DateTimeFieldType.year());
    int month = monthYear.get(DateTimeFieldType.monthOfYear());
    LocalDate first = new LocalDate(year, month, 1);
    // advance is 0-6, so first plus advance is the first such weekday on or after the 1st.
    int advance = DayOfWeek.of(first).daysUntil(this);
    return first.plusDays(advance).plusWeeks(n - 1);
  }

  @GwtIncompatible("ReadablePartial.get()")
  public LocalDate lastOfMonth(ReadablePartial partial) {
    int year = partial.get(DateTimeFieldType.year());
    int month = partial.get(DateTimeFieldType.monthOfYear());
    // first day of the following month, then step back to this day-of-week
    LocalDate first = new LocalDate(year, month, 1).plusMonths(1);
    DayOfWeek dayOfFirst = DayOfWeek.of(first);
    // goBack is always 1-7 because the 1st of the next month never belongs to this month. If it is
    // a FRIDAY and this is FRIDAY, goBack is mod7(-1)+1, which is 7; if it is a SATURDAY, goBack
    // is 1.
    int goBack = mod7(dayOfFirst.ordinal() - this.ordinal() - 1) + 1;
    return first.minusDays(goBack);
  }

  private static final ImmutableList<DayOfWeek> VALUES = ImmutableList.copyOf(values());
}
