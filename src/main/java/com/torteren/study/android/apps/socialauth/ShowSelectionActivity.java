/*
 * Final wizard screen that lists the contacts picked earlier with their preferred phone number and
 * rounded score, and reports how many of them were among the suggestions. onCreate reads the
 * lookup keys from the launching intent's bundle and starts a PhoneLookupTask with a calls-and-SMS
 * evaluator, and onPhoneLookupTaskComplete then fills the list adapter and summary text. When this
 * activity's manifest meta-data enables SMS, an options menu item forwards the same bundle to
 * SmsInstructionsActivity.
 */
package com.torteren.study.android.apps.socialauth;

import static com.torteren.study.android.apps.socialauth.Evaluators.byNumberOfCallsAndSms;
import static com.torteren.study.android.apps.socialauth.WizardSteps.STEP_NUMBER_SHOW_SELECTION_ACTIVITY;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.torteren.study.android.apps.socialauth.PhoneLookupTask.PhoneLookupAnswer;
import com.torteren.study.android.apps.socialauth.PhoneLookupTask.PhoneLookupTaskListener;
import com.torteren.study.android.apps.socialauth.queries.RawContactPhoneQuery;
import com.torteren.study.android.apps.socialauth.sms.SmsInstructionsActivity;

import java.util.ArrayList;

/**
 * This class lists the selected contacts and their
 * associated phone numbers that we're going to use to validate
 * the users in the next step. */
public class ShowSelectionActivity
    extends WizardActivity
    implements PhoneLookupTaskListener {
  private static final String TAG = "ShowSelectionActivity";

  @VisibleForTesting
  SelectedContactsListAdapter adapter;

  /**
   * A key the intent can use to refer to the
   * bundle containing items to be displayed
   * on this activity. */
  public final static String EXTRA_SAVED_ITEMS_KEY
      = "ShowSelectionActivity.items";

  /**
   * Manifest meta-data key on this activity; when it is absent or false, the SMS menu item is not
   * shown.
   */
  @VisibleForTesting
  static final String META_DATA_ENABLE_SMS =
      "enable_sms_activity";

  /**
   * A key the can be used to access the actual strings in the
   * bundle of items provided to this activity. */
  public final static String SAVED_ITEMS =
      "saved.items";

  public ShowSelectionActivity() {
    super(STEP_NUMBER_SHOW_SELECTION_ACTIVITY);
    // don't change. This is the last step in a series.
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.show_selection_activity);
    // The adapter is attached before the task starts so the asynchronous result has a list to
    // fill.
    adapter = new SelectedContactsListAdapter(this);
    ((ListView) findViewById(R.id.contacts_list))
        .setAdapter(adapter);
    // The launching intent is expected to carry this bundle holding a SAVED_ITEMS string list; if
    // either is missing, this method throws before the task starts.
    Bundle bundle = getIntent().getBundleExtra(EXTRA_SAVED_ITEMS_KEY);
    ArrayList<String> strList = bundle.getStringArrayList(SAVED_ITEMS);
    // The task reports back through this activity, which implements its listener interface.
    PhoneLookupTask contactLookup =
        new PhoneLookupTask(this,
            byNumberOfCallsAndSms(getResources()), this);
    contactLookup.execute(ImmutableList.copyOf(strList));
  }

  @Override
  public void onPhoneLookupTaskComplete(PhoneLookupAnswer result) {
    // Called on the UI thread by the task, and addAll makes the adapter notify the list view of
    // the new rows.
    adapter.addAll(result.getContacts());
    TextView suggestionScoring = (TextView) findViewById(
        R.id.suggestion_scoring);
    // The format string receives the suggested-and-selected count first, then the total suggested.
    suggestionScoring.setText(
        String.format(getResources()
            .getString(R.string.suggested_selected),
            result.getSuggestedAndSelected(),
            result.getTotalSuggested()));
  }

  @VisibleForTesting
  Menu optionsMenu;

  /**
   * Reads the enable_sms_activity boolean from this activity's manifest meta-data; a missing
   * meta-data bundle, a missing key or a failed lookup all count as disabled.
   */
  private boolean smsEnabledBuild() {
    try {
      ActivityInfo activityInfo = getPackageManager().getActivityInfo(
          getComponentName(), PackageManager.GET_META_DATA);
      if (activityInfo.metaData == null) {
        Log.e(TAG, "metaData is null. Unable to get whether this "
            + "is an SMS enabled build. ");
        return false;
      } else {
        return activityInfo.metaData.getBoolean(
            META_DATA_ENABLE_SMS, false);
      }
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(TAG, "Can't get metadata info for: "
          + META_DATA_ENABLE_SMS + " " + e.getMessage());
      return false;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The menu is kept for tests even when the SMS item is not added.
    optionsMenu = menu;
    if (!smsEnabledBuild()) {
      return super.onCreateOptionsMenu(menu);
    } else {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.start_sms, menu);
      return true;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The build check is repeated so the item is handled only when the menu could have shown it.
    if (smsEnabledBuild() &&
        item.getItemId() == R.id.start_sms_activity) {
      // Forwards the original bundle unchanged so the SMS step sees the same selected lookup keys.
      startActivity(new Intent(this, SmsInstructionsActivity.class)
          .putExtra(EXTRA_SAVED_ITEMS_KEY,
              getIntent().getBundleExtra(EXTRA_SAVED_ITEMS_KEY)));
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  static class SelectedContactsListAdapter
      extends ArrayAdapter<PhoneLookupTask.PresentableContact> {
    SelectedContactsListAdapter(Context context) {
      super(context, R.layout.selected_contact_row);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View outputView;
      // Reuses a recycled row when the list view supplies one, inflating a new row only when
      // convertView is null.
      if (convertView == null) {
        LayoutInflater factory = LayoutInflater.from(getContext());
        outputView = factory
            .inflate(R.layout.selected_contact_row, parent, false);
      } else {
        outputView = convertView;
      }
      PhoneLookupTask.PresentableContact item = getItem(position);
      Optional<RawContactPhoneQuery.RawContactPhone> recordOptional =
          item.getPreferredPhoneNumber();
      String displayName = item
          .getContactScore()
          .getContactData()
          .getContactDetails()
          .getDisplayName();
      // Without a phone number, the row shows only the display name.
      if (recordOptional.isPresent()) {
        RawContactPhoneQuery.RawContactPhone record = recordOptional.get();
        displayName = String.format(
            getContext().getResources().getString(R.string.contact_with_phone_number),
            displayName,
            record.getPhoneNumber());
      }
      TextView displayNameView =
          (TextView) outputView.findViewById(R.id.display_name);
      displayNameView.setText(displayName);
      TextView score =
          (TextView) outputView.findViewById(R.id.score_column);
      // The score is rounded to the nearest whole number, so 7.5 shows as 8.
      score.setText(
          String.format(getContext().getResources().
              getString(R.string.contact_score_string),
              Math.round(item.getContactScore().getScore())));
      return outputView;
    }
  }
}
