/*
 * Walks the SMS part of the app end to end under Robolectric: from the selection screen's menu
 * through the instructions, contact choice, name entry and message approval screens to
 * SendSmsActivity, which sends one message per chosen contact. Each step is reached with
 * Screens.next from the previous activity, and the selection, the chosen contacts and the attempt
 * flag are read back through the activities' static getters. The test plays the system's part by
 * granting the default-SMS role and by firing each message's sent intent, because sending waits
 * for these answers.
 */
package com.torteren.study.android.apps.socialauth.sms;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.torteren.study.android.apps.socialauth.R;
import com.torteren.study.android.apps.socialauth.Screens;
import com.torteren.study.android.apps.socialauth.ShowSelectionActivity;
import com.torteren.study.android.apps.socialauth.choicelist.SelectContactsAdapter;
import com.torteren.study.android.apps.socialauth.stubs.PhoneSmsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;
import org.robolectric.shadows.ShadowTelephony.ShadowSms;

@RunWith(RobolectricTestRunner.class)
public class SmsFlowTest {
  /**
   * Package recorded as the default SMS app before the flow; the send screen must hand the role
   * back to it at the end.
   */
  static final String OTHER_SMS_APP = "com.example.messaging";
  /**
   * Action of the intent that asks the user to make the package named in its "package" extra the
   * default SMS app.
   */
  static final String CHANGE_DEFAULT = "android.provider.Telephony.ACTION_CHANGE_DEFAULT";
  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    Screens.setUpDevice();
    PhoneSmsService.install();
    // Telephony and a default SMS app are both required; without either, the instructions screen
    // shows its cannot-continue dialog, as SmsRulesTest checks.
    shadowOf(context.getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    ShadowSms.setDefaultSmsPackage(OTHER_SMS_APP);
  }

  static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /**
   * Expected body of each message; the approval screen shows it with a placeholder in place of the
   * code.
   */
  static String message(String code) {
    return "Hi, this is Jane Doe (650-555-0000). I have chosen you as a trusted contact."
        + " Please keep this code: " + code;
  }

  @Test
  public void smsPartRunsFromStepFourToTheSentMessages() throws Exception {
    ShowSelectionActivity step4 = Screens.start(ShowSelectionActivity.class,
        Screens.withSelection("k-mom", "k-alex", "k-sam", "k-jordan"));
    Menu menu = new RoboMenu(step4);
    step4.onCreateOptionsMenu(menu);
    // Choosing this menu item opens SmsInstructionsActivity, which receives the four selected
    // keys.
    step4.onOptionsItemSelected(menu.findItem(R.id.start_sms_activity));

    SmsInstructionsActivity instructions = Screens.next(step4, SmsInstructionsActivity.class);
    assertFalse(instructions.cannotContinueDialog.isShowing());
    assertEquals(ImmutableSet.of("k-mom", "k-alex", "k-sam", "k-jordan"),
        SmsInstructionsActivity.selectedContacts(context));
    Screens.click(instructions, R.string.continue_button);

    SelectContactsActivity select = Screens.next(instructions, SelectContactsActivity.class);
    SelectContactsAdapter<?> adapter = select.adapter;
    ListView list = (ListView) select.findViewById(R.id.contacts_list);
    Button next = (Button) select.findViewById(R.id.continue_button);
    assertEquals(4, adapter.getCount());
    // The list label pairs the display name with one of the contact's numbers in parentheses.
    assertEquals("Mom (+1 650-555-0101)", adapter.getItem(0).getDisplayName());
    list.performItemClick(null, 0, 0);
    list.performItemClick(null, 1, 0);
    // Two picks leave Continue disabled and the third enables it, so a first attempt needs three
    // contacts; SmsRulesTest shows one is enough once an attempt was recorded.
    assertFalse(next.isEnabled());
    list.performItemClick(null, 2, 0);
    assertTrue(next.isEnabled());
    Screens.click(select, R.string.continue_button);
    assertEquals(ImmutableSet.of("k-mom", "k-alex", "k-sam"),
        SelectContactsActivity.getSelectedContacts(context));

    SetupNameActivity setup = Screens.next(select, SetupNameActivity.class);
    ((EditText) setup.findViewById(R.id.edit_text)).setText("Jane Doe");
    ((EditText) setup.findViewById(R.id.edit_text_phone)).setText("650-555-0000");
    Screens.click(setup, R.string.continue_button);

    ApproveMessageActivity approve = Screens.next(setup, ApproveMessageActivity.class);
    assertEquals(message("[personal code]"), text(approve, R.id.approve_message_content));
    // One line per chosen contact in list order, each line ending in a newline.
    assertEquals("Mom: +1 650-555-0101\nAlex Chen: 650-555-0102\nSam Rivera: 650-555-0103\n",
        text(approve, R.id.approve_message_contact_list));
    Screens.click(approve, R.string.continue_button);

    SendSmsActivity send = Screens.next(approve, SendSmsActivity.class);
    // Before sending, the screen starts the change-default request for its own package and waits
    // for its result.
    IntentForResult ask = shadowOf(send).getNextStartedActivityForResult();
    assertEquals(CHANGE_DEFAULT, ask.intent.getAction());
    assertEquals(send.getPackageName(), ask.intent.getStringExtra("package"));
    // Accepting is played by moving the role to this app before the result arrives, since the
    // screen checks who actually holds the role.
    ShadowSms.setDefaultSmsPackage(send.getPackageName());
    // The system's dialog pauses the screen, and the result comes before it resumes.
    Instrumentation system =
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
    system.callActivityOnPause(send);
    shadowOf(send).receiveResult(ask.intent, Activity.RESULT_OK, null);
    system.callActivityOnResume(send);
    // Running the main looper's queued work lets the screen start sending and set its status.
    shadowOf(getMainLooper()).idle();
    assertEquals(context.getString(R.string.sms_started_to_send), text(send, R.id.send_status));

    // Each code is picked by the digit sum of the number: 25, 27 and 28.
    String[][] expected = {{"+1 650-555-0101", "4404"}, {"650-555-0102", "6335"},
        {"650-555-0103", "9901"}};
    // Messages go out one at a time in the order the contacts were chosen: each loop reads the
    // last sent message, answers its sent intent with success and runs the looper, which lets the
    // next one go.
    for (String[] contact : expected) {
      TextMultipartParams sent =
          shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
      assertEquals(contact[0], sent.getDestinationAddress());
      // The body is sent as a multipart message, so the parts are joined before comparing.
      assertEquals(message(contact[1]), Joiner.on("").join(sent.getParts()));
      sent.getSentIntents().get(0).send(context, Activity.RESULT_OK, null);
      shadowOf(getMainLooper()).idle();
      // After the last success the status turns to the overall success text, so the per-contact
      // text is checked only for the first two.
      if (contact != expected[2]) {
        assertEquals("Message sent to " + contact[0] + ".", text(send, R.id.send_status));
      }
    }
    assertEquals(context.getString(R.string.sms_sent_success), text(send, R.id.send_status));
    // Once all are sent, the screen hands the role back to the recorded app with a second
    // change-default request.
    Intent handBack = shadowOf(send).getNextStartedActivityForResult().intent;
    assertEquals(CHANGE_DEFAULT, handBack.getAction());
    assertEquals(OTHER_SMS_APP, handBack.getStringExtra("package"));
    // The attempt is stored in preferences, which lowers the number of contacts a later run needs.
    assertTrue(SendSmsActivity.hasAttemptedToSendSmsBefore(context));
  }
}
