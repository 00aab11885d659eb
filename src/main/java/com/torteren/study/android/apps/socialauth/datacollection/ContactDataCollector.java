package com.torteren.study.android.apps.socialauth.datacollection;

import android.content.Context;

import com.google.common.collect.ImmutableList;

/**
 * Aggregates data for "contacts" into {@link ContactData} objects.
 */
public interface ContactDataCollector {
    /**
     * Returns a new immutable list built on each call.
     */
    public ImmutableList<ContactData> collectData(Context context);
}
