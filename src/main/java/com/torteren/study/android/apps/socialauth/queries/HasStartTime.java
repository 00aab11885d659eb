package com.torteren.study.android.apps.socialauth.queries;

import org.joda.time.Instant;

/**
 * An object that knows when it started.
 */
public interface HasStartTime {
    /**
     * For a call this is its start time; for an SMS it is the time sent or received.
     */
    public Instant getStartTime();
}
