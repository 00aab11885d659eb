package com.torteren.study.android.apps.socialauth.signals;

import com.google.common.time.Clock;
import com.google.common.time.SystemClock;
import com.torteren.study.android.apps.socialauth.datacollection.ContactData;
import com.torteren.study.android.apps.socialauth.queries.CallLogQuery;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * Gets the amount of time spent on calls to/from this contact since a given time,
 * which is indicated by the {@code timeBeforeNow} parameter.
 */
public class RecentCallDurationSignal extends SignalExtractor<Duration> {

  private final Instant compareTime;

  public RecentCallDurationSignal(Duration timeBeforeNow) {
    this(timeBeforeNow, new SystemClock());
  }

  public RecentCallDurationSignal(Duration timeBeforeNow, Clock clock) {
    super("recent_call_duration_signal_" + timeBeforeNow);
    // The cutoff is computed once, at construction. Later extract calls still compare against
    // construction time minus timeBeforeNow.
    this.compareTime = clock.now().minus(timeBeforeNow);
  }

  @Override
  public Duration extract(ContactData phoneDetails) {
    Duration recentDuration = Duration.ZERO;
    for (CallLogQuery.CallLogEntry entry : phoneDetails.getCallLog()) {
      // Strictly after, so a call starting exactly at the cutoff is left out. Every call type is
      // summed, missed calls included.
      if (entry.getStartTime().isAfter(compareTime)) {
        recentDuration = recentDuration.plus(entry.getDuration());
      }
    }
    return recentDuration;
  }
}
