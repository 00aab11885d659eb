/*
 * Shows the text that will be sent and the chosen contacts before sending. onCreate fills in the
 * message from SmsContentRenderer and starts a PhoneLookupTask over the contact set saved by
 * SelectContactsActivity. When that task calls back, onPhoneLookupTaskComplete writes one line for
 * each contact that has a preferred phone number. The continue handler opens SendSmsActivity,
 * which runs its own lookup rather than receiving these results.
 */
package com.torteren.study.android.apps.socialauth.sms;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.torteren.study.android.apps.socialauth.Evaluators;
import com.torteren.study.android.apps.socialauth.PhoneLookupTask;
import com.torteren.study.android.apps.socialauth.R;
import com.torteren.study.android.apps.socialauth.queries.RawContactPhoneQuery;

/**
 * This activity shows the people who will be contacted
 * and the message that will be sent.
 */
public class ApproveMessageActivity extends ActionBarActivity implements PhoneLookupTask.PhoneLookupTaskListener {
  private static final String TAG = "ApproveMessageActivity";
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.approve_message_activity);

    TextView messageView = (TextView) findViewById(R.id.approve_message_content);
    messageView.setText(SmsContentRenderer.makeRenderer(this).getMessage());
    
    // The task reports back through this activity's onPhoneLookupTaskComplete, so the contact list
    // stays empty until it finishes.
    PhoneLookupTask phoneLookupTask = new PhoneLookupTask(
        this, Evaluators.byNumberOfCallsAndSms(getResources()), this);
    
    // Look up the phone numbers of the selected contacts.
    phoneLookupTask.execute(ImmutableList.copyOf(SelectContactsActivity.getSelectedContacts(this)));
  }
  
  public void continueButtonClicked(View none) {
    startActivity(new Intent(this, SendSmsActivity.class));
  }

  @Override
  public void onPhoneLookupTaskComplete(PhoneLookupTask.PhoneLookupAnswer answer) {
    // Contacts without a preferred number are logged and left out, so three contacts of which one
    // has no number give two lines.
    StringBuilder sb = new StringBuilder();
    ImmutableList<PhoneLookupTask.PresentableContact> contacts = answer.getContacts();
    
    for (int i = 0; i < contacts.size(); i++) {
      Optional<RawContactPhoneQuery.RawContactPhone> phoneNum = contacts.get(i).getPreferredPhoneNumber();
      if (!phoneNum.isPresent()) {
        Log.wtf(TAG, "Error, a contact was selected without phone number!");
        continue;
      }
      String name = contacts.get(i)
          .getContactScore()
          .getContactData()
          .getContactDetails()
          .getDisplayName();
      // Each line is the formatted contact line plus a newline, so the finished text ends with a
      // trailing newline.
      String s = String.format(
          getResources().getString(R.string.approve_message_contact_line),
              name,
              phoneNum.get().getPhoneNumber())
          + "\n";
      sb.append(s);
    }
    
    TextView contactsList = (TextView) findViewById(R.id.approve_message_contact_list);
    contactsList.setText(sb.toString());
  }
}
