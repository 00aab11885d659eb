package com.google.common.time;

import com.google.common.annotations.GwtCompatible;

/**
 * Represents a month-of-year in the calendar. To minimize confusion when
 * interoperating between different date / time libraries, this enum includes
 * a mapping for {@link #toJoda joda-time dates}. ISO-8601 gives the
 * month-of-year a int constant value starting from 1 but java.util.Calendar
 * uses 0. This occasionally causes confusion.
 *
 */
@GwtCompatible
public enum MonthOfYear {
  JANUARY(1), FEBRUARY(2), MARCH(3), APRIL(4), MAY(5),
  JUNE(6), JULY(7),AUGUST(8), SEPTEMBER(9), OCTOBER(10), NOVEMBER(11), DECEMBER(12);

  /**
   * Always ordinal() + 1; the Calendar month is one less, e.g. JANUARY is 1 here and 0 in
   * Calendar.
   */
  private final int jodaConstant;
  private MonthOfYear(int jodaConstant) {
    this.jodaConstant = jodaConstant;
  }

  /**
   * Return the Joda Time DateTimeConstants month index associated with this
   * enum constant. This is useful sometimes for migrating to joda time.
   */
  public int toJoda() {
    return jodaConstant;
  }

  /**
   * Accepts only 1-12, so a zero-based Calendar month such as 0 is rejected rather than shifted.
   */
  public static MonthOfYear fromJoda(int jodaConstant) {
    final MonthOfYear moy;
    switch (jodaConstant) {
      case 1: moy = JANUARY; break;
      case 2: moy = FEBRUARY; break;
      case 3: moy = MARCH; break;
      case 4: moy = APRIL; break;
      case 5: moy = MAY; break;
      case 6: moy = JUNE; break;
      case 7: moy = JULY; break;
      case 8: moy = AUGUST; break;
      case 9: moy = SEPTEMBER; break;
      case 10: moy = OCTOBER; break;
      case 11: moy = NOVEMBER; break;
      case 12: moy = DECEMBER; break;
      default:
        throw new IllegalArgumentException("invalid Joda-Time month constant : "
            + jodaConstant);
    }
    return moy;
  }

}
