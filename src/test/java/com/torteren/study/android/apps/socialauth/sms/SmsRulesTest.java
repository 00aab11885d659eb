/*
 * Covers the rules and failure paths of the SMS part one piece at a time: the screens' checks
 * before sending, the role handover service, how a sent message tracks its parts, and how the
 * queue and sender turn sent results, errors and silence into reports. A shared listener records
 * each report as a string, so tests compare the exact sequence. Results come from firing the
 * PendingIntents that Robolectric's SmsManager shadow kept for the last message. The main looper
 * is run after each so the broadcast reaches the registered sender.
 */
package com.torteren.study.android.apps.socialauth.sms;

import static android.os.Looper.getMainLooper;
import static com.torteren.study.android.apps.socialauth.sms.SmsFlowTest.CHANGE_DEFAULT;
import static com.torteren.study.android.apps.socialauth.sms.SmsFlowTest.OTHER_SMS_APP;
import static com.torteren.study.android.apps.socialauth.sms.SmsFlowTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.torteren.study.android.apps.socialauth.Evaluator.ContactScore;
import com.torteren.study.android.apps.socialauth.PhoneLookupTask.PresentableContact;
import com.torteren.study.android.apps.socialauth.R;
import com.torteren.study.android.apps.socialauth.Screens;
import com.torteren.study.android.apps.socialauth.datacollection.ContactData;
import com.torteren.study.android.apps.socialauth.queries.ContactDetailsQuery.ContactDetails;
import com.torteren.study.android.apps.socialauth.queries.RawContactPhoneQuery.RawContactPhone;
import com.torteren.study.android.apps.socialauth.stubs.PhoneSmsService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;
import org.robolectric.shadows.ShadowTelephony.ShadowSms;

@RunWith(RobolectricTestRunner.class)
public class SmsRulesTest {
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Reports in arrival order: "all" at the end of a run, "sent <address>" for each success, and
   * the error text as given for each failure.
   */
  private final List<String> reports = new ArrayList<String>();
  private final SmsMessageQueue.SmsMessageQueueListener listener =
      new SmsMessageQueue.SmsMessageQueueListener() {
        @Override
        public void onSentAll() {
          reports.add("all");
        }

        @Override
        public void onSentSuccess(SentSmsMessage message) {
          reports.add("sent " + message.getAddress());
        }

        @Override
        public void onSentError(Optional<SentSmsMessage> message, String errorMessage) {
          reports.add(errorMessage);
        }
      };

  @Before
  public void setUp() {
    Screens.setUpDevice();
    PhoneSmsService.install();
    setTelephony(true);
    ShadowSms.setDefaultSmsPackage(OTHER_SMS_APP);
    // Without clearing, lastSms could return a message recorded before this test.
    shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
  }

  private void setTelephony(boolean present) {
    shadowOf(context.getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_TELEPHONY, present);
  }

  /**
   * Builds a contact with the given numbers, none super-primary, with empty logs and score 1; with
   * no arguments the contact has no number.
   */
  private static PresentableContact contact(String... numbers) {
    ImmutableList.Builder<RawContactPhone> phones = ImmutableList.builder();
    for (String number : numbers) {
      phones.add(new RawContactPhone(1, number, false, "com.google"));
    }
    ContactData data = new ContactData.Builder(new ContactDetails(1, "Ann", "k"))
        .setCallLog(ImmutableList.of()).setSmsLog(ImmutableList.of()).build();
    return new PresentableContact(new ContactScore(data, 1), phones.build());
  }

  /**
   * The sender is registered for the sent action so that a fired sent intent reaches it; it
   * reports to the given listener.
   */
  private SmsTemporarySender registeredSender(SmsTemporarySender.SmsSenderStatusListener to) {
    SmsTemporarySender sender =
        new SmsTemporarySender(context, to, SentSmsMessage.DEFAULT_SMS_MANAGER);
    context.registerReceiver(sender, new IntentFilter(SentSmsMessage.INTENT_FILTER_SENT));
    return sender;
  }

  private static TextMultipartParams lastSms() {
    return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
  }

  /**
   * Answers the last message's first sent intent with the given result code; idling delivers the
   * broadcast and runs whatever the answer queues.
   */
  private void answerLastSms(int resultCode) throws Exception {
    lastSms().getSentIntents().get(0).send(context, resultCode, null);
    shadowOf(getMainLooper()).idle();
  }

  @Test
  public void instructionsTurnAwayAPhoneWithoutSmsOrDefaultApp() {
    // Without the telephony feature the dialog shows, and its positive button finishes the screen.
    setTelephony(false);
    SmsInstructionsActivity noTelephony =
        Screens.start(SmsInstructionsActivity.class, Screens.withSelection("k-mom"));
    assertTrue(noTelephony.cannotContinueDialog.isShowing());
    noTelephony.cannotContinueDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(getMainLooper()).idle();
    assertTrue(noTelephony.isFinishing());

    setTelephony(true);
    // With telephony present but no default SMS app, the dialog shows too.
    ShadowSms.setDefaultSmsPackage(null);
    assertTrue(Screens.start(SmsInstructionsActivity.class, Screens.withSelection("k-mom"))
        .cannotContinueDialog.isShowing());
  }

  @Test
  public void oneContactIsEnoughAfterAnEarlierAttempt() {
    // A recorded earlier attempt lowers the number of contacts needed to one.
    context.getSharedPreferences(SendSmsActivity.PREFKEY_SEND_SMS_ACTIVITY, 0).edit()
        .putBoolean(SendSmsActivity.PREFKEY_HAS_ATTEMPTED_TO_SEND, true).commit();
    // Starting the instructions stores the two keys, which the selection screen then lists
    // although it is started with an empty intent.
    Screens.start(SmsInstructionsActivity.class, Screens.withSelection("k-mom", "k-sam"));
    SelectContactsActivity select = Screens.start(SelectContactsActivity.class, new Intent());
    Button next = (Button) select.findViewById(R.id.continue_button);

    assertFalse(next.isEnabled());
    ((ListView) select.findViewById(R.id.contacts_list)).performItemClick(null, 1, 0);
    assertTrue(next.isEnabled());
  }

  @Test
  public void setupNameRefusesEachEmptyField() {
    SetupNameActivity setup = Screens.start(SetupNameActivity.class, new Intent());
    EditText name = (EditText) setup.findViewById(R.id.edit_text);
    EditText phone = (EditText) setup.findViewById(R.id.edit_text_phone);

    // Clicking with both fields empty sets an error on each.
    Screens.click(setup, R.string.continue_button);
    assertEquals(setup.getString(R.string.setup_name_error_empty), name.getError().toString());
    assertEquals(setup.getString(R.string.setup_name_phone_error_empty),
        phone.getError().toString());
    // With the name filled and the phone error cleared, a second click sets the phone error again,
    // starts no screen and stores no name.
    name.setText("Jane");
    phone.setError(null);
    Screens.click(setup, R.string.continue_button);
    assertNotNull(phone.getError());
    assertNull(shadowOf(setup).getNextStartedActivity());
    assertNull(SetupNameActivity.getClaimantName(context));
  }

  @Test
  public void defaultRoleIsHandedOnlyBetweenThisAppAndARecordedOne() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    DefaultSmsAppRegistrationService service =
        new DefaultSmsAppRegistrationService(activity, SentSmsMessage.DEFAULT_SMS_MANAGER);

    // register fails when no default app is set or when this app already holds the role;
    // unregister fails while this app holds the role with no recorded app to return it to.
    ShadowSms.setDefaultSmsPackage(null);
    assertThrows(DefaultSmsAppRegistrationService.RegistrationException.class, service::register);
    ShadowSms.setDefaultSmsPackage(activity.getPackageName());
    assertThrows(DefaultSmsAppRegistrationService.RegistrationException.class, service::register);
    assertThrows(DefaultSmsAppRegistrationService.RegistrationException.class,
        service::unregister);

    // unregister while another app holds the role starts nothing; register then asks for the role
    // and records that app, and once this app holds the role, unregister hands it back.
    ShadowSms.setDefaultSmsPackage(OTHER_SMS_APP);
    service.unregister();
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    service.register();
    assertEquals(activity.getPackageName(), shadowOf(activity)
        .getNextStartedActivityForResult().intent.getStringExtra("package"));
    ShadowSms.setDefaultSmsPackage(activity.getPackageName());
    service.unregister();
    IntentForResult handBack = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(CHANGE_DEFAULT, handBack.intent.getAction());
    assertEquals(OTHER_SMS_APP, handBack.intent.getStringExtra("package"));
  }

  @Test
  public void sentMessageCountsItsPartsAndRefusesUnknownKeys() throws Exception {
    SentSmsMessage.SentSmsMessageManager manager = new SentSmsMessage.SentSmsMessageManager();
    // 400 characters give three parts here, and so three sent intents.
    SentSmsMessage message = manager.makeMessage("555", Strings.repeat("a", 400));
    ArrayList<Intent> intents = message.encodeToIntents();

    assertEquals(3, intents.size());
    // Each intent, read in order, marks one part as answered; only the third completes the
    // message.
    assertFalse(manager.fromReceivedIntent(intents.get(0)).get().receivedAllShards());
    assertFalse(manager.fromReceivedIntent(intents.get(1)).get().receivedAllShards());
    assertTrue(manager.fromReceivedIntent(intents.get(2)).get().receivedAllShards());
    // Once complete, the message is forgotten, so the same intent no longer finds it; nor is one
    // found that another manager made.
    assertThrows(SentSmsMessage.CannotLocateMessageException.class,
        () -> manager.fromReceivedIntent(intents.get(2)));
    assertThrows(SentSmsMessage.CannotLocateMessageException.class, () -> manager
        .fromReceivedIntent(new SentSmsMessage.SentSmsMessageManager()
            .makeMessage("555", "hi").encodeToIntents().get(0)));
    // An intent with the action but no message data gives an absent result instead of an
    // exception.
    assertFalse(manager.fromReceivedIntent(new Intent(SentSmsMessage.INTENT_FILTER_SENT))
        .isPresent());
  }

  @Test
  public void queueGoesOnPastAnErrorAndReportsTheEnd() throws Exception {
    SmsMessageQueue queue =
        new SmsMessageQueue(new SmsContentRenderer(context, "Jane", "555"), listener);
    SmsTemporarySender sender = registeredSender(queue);

    // The first contact has no number, so it is reported as an error and never sent; the queue
    // moves on to the second, and one answer completes the run.
    queue.send(ImmutableList.of(contact(), contact("555-0001")), sender);
    answerLastSms(Activity.RESULT_OK);
    assertEquals(ImmutableList.of("Error, this contact does not have a phone number",
        "sent 555-0001", "all"), reports);

    // With telephony gone, the queue reports the lack of support and still ends with "all"; these
    // are reports 3 and 4.
    setTelephony(false);
    queue.send(ImmutableList.of(contact("555-0001")), sender);
    assertEquals(ImmutableList.of(context.getString(R.string.sms_error_does_not_support), "all"),
        reports.subList(3, 5));
  }

  @Test
  public void eachSentResultShowsItsTextAndSilenceTimesOut() throws Exception {
    // Each SmsManager result code maps to its own text, and an unknown code such as 99 falls back
    // to the generic failure text.
    int[][] codeToText = {
        {SmsManager.RESULT_ERROR_RADIO_OFF, R.string.sms_error_radio_off},
        {SmsManager.RESULT_ERROR_NO_SERVICE, R.string.sms_error_no_service},
        {SmsManager.RESULT_ERROR_NULL_PDU, R.string.sms_error_null_pdu},
        {SmsManager.RESULT_ERROR_GENERIC_FAILURE, R.string.sms_error_generic_failure},
        {99, R.string.sms_error_generic_failure}};
    SmsTemporarySender sender = registeredSender(listener);
    for (int[] pair : codeToText) {
      sender.send("555-0001", "hi");
      answerLastSms(pair[0]);
      assertEquals(context.getString(pair[1]), reports.get(reports.size() - 1));
    }
    reports.clear();
    // A message answered in time is reported as sent; one never answered is reported as a timeout
    // once 11 seconds of looper time pass.
    sender.send("555-0002", "hi");
    answerLastSms(Activity.RESULT_OK);
    sender.send("555-0003", "hi");
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));

    assertEquals(ImmutableList.of("sent 555-0002", context.getString(R.string.sms_error_timeout)),
        reports);
  }

  @Test
  public void sendScreenShowsWhyItCannotSend() throws Exception {
    // With no default SMS app, the send screen shows the cannot-register status as soon as it
    // starts.
    ShadowSms.setDefaultSmsPackage(null);
    assertEquals(context.getString(R.string.sms_error_cannot_register),
        text(Screens.start(SendSmsActivity.class, new Intent()), R.id.send_status));

    // The user answers OK, yet the role stays with the other app.
    ShadowSms.setDefaultSmsPackage(OTHER_SMS_APP);
    SendSmsActivity refused = Screens.start(SendSmsActivity.class, new Intent());
    IntentForResult ask = shadowOf(refused).getNextStartedActivityForResult();
    // The status depends on who holds the role after the answer, not on the OK result code.
    shadowOf(refused).receiveResult(ask.intent, Activity.RESULT_OK, null);
    shadowOf(getMainLooper()).idle();
    assertEquals(refused.getString(R.string.sms_error_cannot_register),
        text(refused, R.id.send_status));

    Menu menu = new RoboMenu(refused);
    // The screen handles the help item and returns true for it.
    refused.onPrepareOptionsMenu(menu);
    assertTrue(refused.onOptionsItemSelected(menu.findItem(R.id.help)));
  }

  @Test
  public void sendScreenGoesOnPastAnErrorAndKeepsItShown() throws Exception {
    // The name, the phone and the two chosen keys are written straight into preferences, so the
    // send screen can start without the earlier screens.
    context.getSharedPreferences(SetupNameActivity.PREFKEY_SETUP_NAME_ACTIVITY, 0).edit()
        .putString(SetupNameActivity.PREFKEY_CLAIMANT_NAME, "Jane")
        .putString(SetupNameActivity.PREFKEY_CLAIMANT_PHONE, "555").commit();
    context.getSharedPreferences("sms.SelectContactsActivity", 0).edit()
        .putStringSet("selected.contacts", ImmutableSet.of("k-mom", "k-alex")).commit();
    SendSmsActivity send = Screens.start(SendSmsActivity.class, new Intent());
    // Granting the role and delivering the OK result starts sending to the first chosen contact.
    ShadowSms.setDefaultSmsPackage(send.getPackageName());
    shadowOf(send).receiveResult(shadowOf(send).getNextStartedActivityForResult().intent,
        Activity.RESULT_OK, null);
    shadowOf(getMainLooper()).idle();
    String first = lastSms().getDestinationAddress();

    // A radio-off failure does not stop the run: the next message goes to another address.
    answerLastSms(SmsManager.RESULT_ERROR_RADIO_OFF);
    assertNotEquals(first, lastSms().getDestinationAddress());
    // Even after the last message succeeds, the status keeps the error text rather than the
    // success text.
    answerLastSms(Activity.RESULT_OK);
    assertEquals(context.getString(R.string.sms_error_radio_off), text(send, R.id.send_status));
  }

  /**
   * Renders the message for a contact with no numbers; the expected text fills sms_code_content
   * with the name, the phone and the code.
   */
  @Test
  public void contactWithoutNumberGetsTheFirstCode() {
    // The flow test checks codes picked by digit sums; a missing number sums to 0.
    assertEquals(context.getString(R.string.sms_code_content, "Jane", "555", "4770"),
        new SmsContentRenderer(context, "Jane", "555").getMessage(contact()));
  }
}
