/*
 * Lets the claimant choose which contacts to message and saves the choice for later screens.
 * onCreate builds the list adapter and starts a PhoneLookupTask over the contacts returned by
 * SmsInstructionsActivity.selectedContacts; its callback wraps each result for the adapter. The
 * adapter reports selection changes to onSelectionChanged, which enables the continue button only
 * once the selection reaches minNumberContactsRequired. Continuing stores the selected strings in
 * private preferences, where ApproveMessageActivity and SendSmsActivity read them through
 * getSelectedContacts.
 */
package com.torteren.study.android.apps.socialauth.sms;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.torteren.study.android.apps.socialauth.Evaluators;
import com.torteren.study.android.apps.socialauth.PhoneLookupTask;
import com.torteren.study.android.apps.socialauth.R;
import com.torteren.study.android.apps.socialauth.choicelist.SelectContactsAdapter;
import com.torteren.study.android.apps.socialauth.queries.RawContactPhoneQuery;

import java.util.List;
import java.util.Set;

/**
 * Allows the claimant to select some of the people to contact.
 */
public class SelectContactsActivity extends ActionBarActivity
  implements PhoneLookupTask.PhoneLookupTaskListener,
    SelectContactsAdapter.SelectionListener {
  private static final String TAG = "SelectContactsActivity";
  
  private static final String PREFKEY_SELECT_CONTACTS_ACTIVITY = "sms.SelectContactsActivity";
  private static final String PREFKEY_SELECTED_CONTACTS = "selected.contacts";
  /**
   * Needed on a first attempt; once SendSmsActivity has recorded a send attempt, the lookup
   * callback lowers the minimum to MIN_NUMBER_CONTACTS_REQUIRED_WHEN_RESENDING.
   */
  private static final int MIN_NUMBER_CONTACTS_REQUIRED = 3;
  private static final int MIN_NUMBER_CONTACTS_REQUIRED_WHEN_RESENDING = 1;
  private ListView listView;
  
  @VisibleForTesting
  SelectContactsAdapter<WrappedPresentableContact> adapter;
  private int minNumberContactsRequired;
  
  {
    // Each new activity instance starts at the first-attempt minimum; the lowered value is decided
    // again in every lookup callback.
    minNumberContactsRequired = MIN_NUMBER_CONTACTS_REQUIRED;
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.sms_select_contacts_activity);
    
    // Instantiate our adapter, and start the initial data load.
    listView = (ListView) findViewById(R.id.contacts_list);
    adapter = new SelectContactsAdapter<WrappedPresentableContact>(
        this, listView, this);
    
    TextView sendSmsStatus = (TextView) findViewById(R.id.send_sms_status);
    // Shows the minimum as it stands before the lookup finishes, which is 3; the callback rewrites
    // this text if the minimum drops.
    sendSmsStatus.setText(String.format(
        getResources().getString(R.string.sms_sending_instructions_header),
        minNumberContactsRequired));
    
    PhoneLookupTask phoneLookupTask =
        new PhoneLookupTask(
            this,
            Evaluators.byNumberOfCallsAndSms(getResources()),
            this);
    
    // Look up the phone numbers of the contacts chosen earlier.
    phoneLookupTask.execute(
        ImmutableList.copyOf(
            SmsInstructionsActivity.selectedContacts(this)));
    
    // Runs once the adapter exists so the button starts disabled, since an empty selection is
    // below either minimum.
    this.onSelectionChanged();
  }
  
  @Override
  public void onSelectionChanged() {
    Button button = (Button) this.findViewById(R.id.continue_button);
    button.setEnabled(isReadyToContinue());
  }
  
  private boolean isReadyToContinue() {
    // Compares the count of selected entries: 2 selected against a minimum of 3 is not ready,
    // while against 1 after a prior attempt it is.
    return adapter.getSelectedContacts().size() >= minNumberContactsRequired;
  }
  
  /**
   * Adapts a lookup result to the adapter's contact interface; URI and lookup key come straight
   * from the nested contact details, and only the label is built here.
   */
  private class WrappedPresentableContact implements SelectContactsAdapter.DisplayableContact {
    private PhoneLookupTask.PresentableContact wrappedContact;
    
    public WrappedPresentableContact(PhoneLookupTask.PresentableContact presentableContact) {
      this.wrappedContact = presentableContact;
    }
    
    /**
     * Shows the name, together with the preferred phone number if there is one.
     */
    @Override
    public String getDisplayName() {
      Optional<RawContactPhoneQuery.RawContactPhone> phoneNum = wrappedContact.getPreferredPhoneNumber();
      String name = wrappedContact
          .getContactScore()
          .getContactData()
          .getContactDetails()
          .getDisplayName();
      
      String s;
      // Uses the string resource to combine name and number when a preferred number exists, and
      // the bare display name otherwise.
      if (phoneNum.isPresent()) {
        s = String.format(
              getResources().getString(R.string.sms_contact_with_phone_number),
              name,
              phoneNum.get().getPhoneNumber());
      } else {
        s = name;
      }
      return s;
    }

    @Override
    public Uri getContactUri() {
      return wrappedContact
          .getContactScore()
          .getContactData()
          .getContactDetails()
          .getContactUri();
    }

    @Override
    public String getLookupKey() {
      return wrappedContact
          .getContactScore()
          .getContactData()
          .getContactDetails()
          .getLookupKey();
    }
  }

  @Override
  public void onPhoneLookupTaskComplete(PhoneLookupTask.PhoneLookupAnswer answer) {
    // After a previous send attempt, fewer contacts are required.
    if (SendSmsActivity.hasAttemptedToSendSmsBefore(this)) {
      // The header text is rewritten so it shows 1 instead of 3.
      this.minNumberContactsRequired = MIN_NUMBER_CONTACTS_REQUIRED_WHEN_RESENDING;
      ((TextView) findViewById(R.id.send_sms_status)).setText(String.format(
          getResources().getString(R.string.sms_sending_instructions_header),
          minNumberContactsRequired));
    }
    
    ImmutableList.Builder<WrappedPresentableContact> listBuilder = ImmutableList.builder();
    List<PhoneLookupTask.PresentableContact> fromAnswer = answer.getContacts();
    
    for (int i = 0; i < fromAnswer.size(); i++) {
      listBuilder.add(new WrappedPresentableContact(fromAnswer.get(i)));
    }
    // Results are added in the order the lookup answer lists them.
    adapter.addAll(listBuilder.build());
  }
  
  public void continueButtonClicked(View view) {
    // Guards against a click while the selection is below the minimum; nothing is saved and no
    // screen opens.
    if (!isReadyToContinue()) {
      Log.wtf(TAG, "Error, continuing when we are not ready!");
      return;
    }
    
    // apply writes to disk asynchronously, but later reads in this process through
    // getSharedPreferences already see the new set.
    getSharedPreferences(
        PREFKEY_SELECT_CONTACTS_ACTIVITY,
        MODE_PRIVATE)
    .edit()
    .putStringSet(
        PREFKEY_SELECTED_CONTACTS,
        adapter.getSelectedContacts())
        .apply();
    
    startActivity(new Intent(this, SetupNameActivity.class));
  }
  
  /**
   * Returns an empty set when nothing has been saved yet, so callers get an empty collection
   * rather than null.
   */
  public static Set<String> getSelectedContacts(Context context) {
    return context.getSharedPreferences(
        PREFKEY_SELECT_CONTACTS_ACTIVITY,
        MODE_PRIVATE)
    .getStringSet(
        PREFKEY_SELECTED_CONTACTS,
        ImmutableSet.<String>of());
  }
}
