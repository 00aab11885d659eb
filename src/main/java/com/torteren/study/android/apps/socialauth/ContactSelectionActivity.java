/*
 * Lets the user build a set of contacts in three ways: it lists scored suggestions, it lets the
 * user toggle rows, and it adds contacts chosen in the system picker. onCreate builds the adapter
 * first and then starts a background task that scores contacts by calls and SMS; that task's
 * callback appends the suggestions to the adapter. The Add button opens the picker, and its result
 * goes through LookupSingleContactTask, whose callback adds and selects the contact. Continue
 * copies the selected lookup keys into a bundle and starts the after-selection instructions
 * screen.
 */
package com.torteren.study.android.apps.socialauth;

import static com.torteren.study.android.apps.socialauth.WizardSteps.STEP_NUMBER_CONTACT_SELECTION_ACTIVITY;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.ListView;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.torteren.study.android.apps.socialauth.ContactDisplayManagementTask.ContactDisplayManagementTaskListener;
import com.torteren.study.android.apps.socialauth.LookupSingleContactTask.LookupSingleContactTaskListener;
import com.torteren.study.android.apps.socialauth.choicelist.SelectContactsAdapter;
import com.torteren.study.android.apps.socialauth.queries.ContactDetailsQuery.ContactDetails;

import java.util.ArrayList;

/**
 * Lists the suggested contacts for the user to select, and lets the user add others.
 */
public class ContactSelectionActivity extends WizardActivity
    implements ContactDisplayManagementTaskListener, LookupSingleContactTaskListener {

  /**
   * Tags the picker request so that onActivityResult acts only on results that come back from it.
   */
  @VisibleForTesting
  static final int PICK_CONTACT_REQUEST_CODE = 1;

  /**
   * Left package-visible so tests can read the shown and selected lookup keys; it is the one piece
   * of state that both task callbacks and the Continue button share.
   */
  @VisibleForTesting
  SelectContactsAdapter<ContactDetails> adapter;

  public ContactSelectionActivity() {
    super(STEP_NUMBER_CONTACT_SELECTION_ACTIVITY);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.contact_selection_activity);
    // The adapter must exist before the task starts, because the task's completion callback writes
    // straight into it.
    adapter = new SelectContactsAdapter<ContactDetails>(this,
        (ListView) findViewById(R.id.contacts_list), null);
    // The task scores in the background and calls back on the main thread with the contacts that
    // scored above zero, highest score first.
    new ContactDisplayManagementTask(this,
        Evaluators.byNumberOfCallsAndSms(getResources()), this).execute();
  }

  @Override
  public void onContactDisplayManagementTaskComplete(ImmutableList<ContactDetails> result) {
    // The suggestions keep the task's order; contacts picked by hand later are appended after
    // them.
    adapter.addAll(result);
  }

  /**
   * Opens the system contact picker.
   */
  public void addContactButtonClicked(View view) {
    startActivityForResult(new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI),
        PICK_CONTACT_REQUEST_CODE);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Cancelled picks, and results for other request codes, are ignored; data is read only after
    // both checks pass.
    if (requestCode == PICK_CONTACT_REQUEST_CODE && resultCode == RESULT_OK) {
      // data.getData() is the URI of the picked contact; it is resolved to contact details off the
      // main thread.
      new LookupSingleContactTask(this, this).execute(data.getData());
    }
  }

  /**
   * Adds the picked contact when it is not listed yet, and selects it.
   */
  @Override
  public void onLookupSingleContactTaskComplete(Optional<ContactDetails> result) {
    // An absent result, for example a contact that could not be looked up, leaves the list and the
    // selection as they were.
    if (result.isPresent()) {
      ContactDetails contact = result.get();
      // Picking a contact that is already listed must not add a second row with the same lookup
      // key; the existing row is reused.
      if (!adapter.getShownLookupKeys().contains(contact.getLookupKey())) {
        adapter.add(contact);
      }
      // This sets the selection to true rather than toggling it, so picking an already selected
      // contact keeps it selected.
      adapter.setSelected(contact.getLookupKey(), true);
      // Needed so the ListView redraws the new row and its checked state.
      adapter.notifyDataSetChanged();
    }
  }

  public void continueButtonClicked(View view) {
    Bundle selection = new Bundle();
    // Bundle.putStringArrayList needs an ArrayList, so the selected keys are copied into one;
    // tests compare them as a set, so their order is not relied on.
    selection.putStringArrayList(ShowSelectionActivity.SAVED_ITEMS,
        new ArrayList<String>(adapter.getSelectedContacts()));
    // The keys travel inside a bundle under EXTRA_SAVED_ITEMS_KEY; the later steps forward this
    // bundle and read it in the same shape.
    startActivity(new Intent(this, AfterSelectionInstructionsActivity.class)
        .putExtra(ShowSelectionActivity.EXTRA_SAVED_ITEMS_KEY, selection));
  }
}
