/*
 * Counts the SMS and call log entries of a contact that started after a cutoff, computed once at
 * construction as the clock's current time minus the given window.
 */
package com.torteren.study.android.apps.socialauth.signals;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.time.Clock;
import com.google.common.time.SystemClock;
import com.torteren.study.android.apps.socialauth.datacollection.ContactData;
import com.torteren.study.android.apps.socialauth.queries.HasStartTime;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * Gets the number of communications (calls + sms logs) with this contact after
 * a given compareTime.
 */
public class RecentContactSignal extends SignalExtractor<Integer> {

  private final Instant compareTime;
  
  public RecentContactSignal(Duration timeBeforeNow) {
    this(timeBeforeNow, new SystemClock());
  }

  public RecentContactSignal(Duration timeBeforeNow, Clock clock) {
    super("recent_call_duration_signal_" + timeBeforeNow);
    compareTime = clock.now().minus(timeBeforeNow);
  }

  @Override
  public Integer extract(ContactData contact) {
    // Both logs are chained and filtered lazily, then counted in one pass; an entry starting
    // exactly at the cutoff is not counted because isAfter is strict, and call entries count
    // whatever their type.
    return Iterables.size(
        Iterables.filter(Iterables.concat(
            contact.getSmsLog(),
            contact.getCallLog()), new Predicate<HasStartTime>() {
                @Override
                public boolean apply(HasStartTime input) {
                  return input.getStartTime().isAfter(compareTime);
                }
              }));
  }
}
