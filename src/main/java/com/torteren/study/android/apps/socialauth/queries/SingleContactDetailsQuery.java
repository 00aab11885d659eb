/*
 * Narrows ContactDetailsQuery to a caller-chosen URI and optional selection while reusing its
 * projection and row reading. The two static factories are the only way to build one.
 */
package com.torteren.study.android.apps.socialauth.queries;

import static com.google.common.base.Preconditions.checkNotNull;

import android.net.Uri;
import android.provider.ContactsContract.Contacts;

import javax.annotation.Nullable;

/**
 * A scoped-down version of {@link ContactDetailsQuery} which queries for a given Uri and optionally
 * selection.
 */
public class SingleContactDetailsQuery extends ContactDetailsQuery {
	private final Uri uri;
	private final String selection;
	private final String[] selectionArgs;

	/**
	 * Only the URI is required. byUri passes null for both selection values, so every row at that
	 * URI is read.
	 */
	private SingleContactDetailsQuery(Uri uri, @Nullable String selection,
			@Nullable String[] selectionArgs) {

		this.uri = checkNotNull(uri);
		this.selection = selection;
		this.selectionArgs = selectionArgs;
	}

	@Override
	Uri getUri() {
		return uri;
	}

	@Override
	String getSelection() {
		return selection;
	}

	@Override
	String[] getSelectionArgs() {
		return selectionArgs;
	}

	public static SingleContactDetailsQuery byUri(Uri uri) {
		return new SingleContactDetailsQuery(uri, null, null);
	}

	public static SingleContactDetailsQuery byLookupKey(String lookupKey) {
		// The lookup key is bound through the ? placeholder in selectionArgs, so it is never
		// spliced into the SQL text.
		return new SingleContactDetailsQuery(Contacts.CONTENT_URI, Contacts.LOOKUP_KEY + "=?",
				new String[] { lookupKey });
	}
}
