package com.torteren.study.android.apps.socialauth;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.common.base.Optional;
import com.torteren.study.android.apps.socialauth.queries.ContactDetailsQuery.ContactDetails;
import com.torteren.study.android.apps.socialauth.queries.SingleContactDetailsQuery;

/**
 * Asynchronous task that finds details of a single contact
 */
public class LookupSingleContactTask extends
    AsyncTask<Uri, Void, Optional<ContactDetails>> {

  private final Context context;
  // The listener that notifies that we're done.
  private final LookupSingleContactTaskListener listener;

  /**
   * A interface responsible for handling
   * task completion
   */
  public interface LookupSingleContactTaskListener {
    /**
     * Notifies that the task has completed. */
    public void onLookupSingleContactTaskComplete(
        Optional<ContactDetails> result);
  }

  LookupSingleContactTask(Context context,
      LookupSingleContactTaskListener listener) {
    this.context = context;
    this.listener = listener;
  }

  @Override
  protected Optional<ContactDetails> doInBackground(Uri... contactUris) {
    // Only the first URI is used. Extra URIs are ignored, and calling execute() with none throws
    // ArrayIndexOutOfBoundsException.
    return SingleContactDetailsQuery.byUri(contactUris[0])
        .getSingleItem(context);
  }

  @Override
  protected void onPostExecute(Optional<ContactDetails> outputData) {
    super.onPostExecute(outputData);
    // onPostExecute runs on the UI thread, so the listener is called there. It is not
    // null-checked, so a null listener fails only at this point.
    listener.onLookupSingleContactTaskComplete(outputData);
  }
}
