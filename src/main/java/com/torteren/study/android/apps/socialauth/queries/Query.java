package com.torteren.study.android.apps.socialauth.queries;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

/**
 * An interface for {@link android.content.ContentResolver} queries.
 */
abstract class Query<T> {
    /**
     * readRecord may return null to skip a row.
     */
    abstract Uri getUri();
    abstract String[] getProjection();
    abstract T readRecord(Cursor cursor);

    /**
     * A null selection, null arguments and null sort order mean all rows in the provider's default
     * order.
     */
    String getSelection() {
        return null;
    }

    String[] getSelectionArgs() {
        return null;
    }

    String getSortOrder() {
        return null;
    }

    public ImmutableList<T> execute(Context context) {
        // The resolver may return a null cursor; the result is then an empty list.
        final Cursor cursor = context.getContentResolver().query(
            getUri(),
            getProjection(),
            getSelection(),
            getSelectionArgs(),
            getSortOrder());
        ImmutableList.Builder<T> dataBuilder = new ImmutableList.Builder<T>();
        try {
            // Read.
            if (cursor != null) {
                // On an empty cursor, isAfterLast is true right after moveToFirst, so the loop
                // body never runs.
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    T row = readRecord(cursor);
                    if (row != null) {
                        dataBuilder.add(row);
                    }
                }
            }
        } finally {
            // The cursor is closed in finally, even when readRecord throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return dataBuilder.build();
    }

    /**
     * Executes this query and returns the first {@link Optional} item in the result set. Returns
     * {@code Optional#absent()} if the query did not return any elements, or the first element if
     * the query returned at least one item. If the result set contains more than one element, only
     * the first element in the result set will be returned.
     */
    public Optional<T> getSingleItem(Context context) {
        ImmutableList<T> result = execute(context);
        if (result == null) {
            Log.d(getClass().getName(), "expected single result but returned 0 results");
            return Optional.absent();
        }
        final int size = result.size();
        // More than one result is only logged, and the first is returned. An empty result is
        // logged too and returns absent.
        if (size != 1) {
            Log.d(getClass().getName(), "expected single result but returned " + size + " results");
        }
        return Optional.fromNullable(Iterables.getFirst(result, null));
    }
}
