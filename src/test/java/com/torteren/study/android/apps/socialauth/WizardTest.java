/*
 * Drives the four wizard screens as a user would. The sample device data is loaded and AsyncTasks
 * run at once. The tests check each step's subtitle, and they check how the selection screen
 * suggests, toggles and adds picked contacts. They follow the lookup-key bundle from step 2
 * through step 4 and into the SMS part. Screens.next starts the activity that the previous screen
 * asked for, so each test follows the same intents the app sends.
 */
package com.torteren.study.android.apps.socialauth;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.torteren.study.android.apps.socialauth.sms.SmsInstructionsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {

  @Before
  public void setUp() {
    // Runs before each test, so that the scoring and lookup tasks finish within the start call and
    // the suggestions already exist when the assertions run.
    Screens.setUpDevice();
  }

  @Test
  public void launcherIsStepOneAndContinuesToTheSelection() {
    InstructionsActivity start = Screens.start(InstructionsActivity.class, new Intent());

    // The subtitle shows the number this screen passes to WizardActivity, out of four steps.
    assertEquals("Step 1 of 4", start.getSupportActionBar().getSubtitle());
    Screens.click(start, R.string.continue_button);
    ContactSelectionActivity selection = Screens.next(start, ContactSelectionActivity.class);
    assertEquals("Step 2 of 4", selection.getSupportActionBar().getSubtitle());
  }

  @Test
  public void selectionSuggestsTogglesAddsPickedContactsAndHandsOnKeys() {
    ContactSelectionActivity screen =
        Screens.start(ContactSelectionActivity.class, new Intent());
    ListView list = (ListView) screen.findViewById(R.id.contacts_list);

    // The sample data yields three suggestions, highest score first.
    assertEquals(ImmutableList.of("k-mom", "k-alex", "k-sam"),
        screen.adapter.getShownLookupKeys());
    View row = screen.adapter.getView(0, null, list);
    assertEquals("Mom", ((TextView) row.findViewById(R.id.display_name)).getText().toString());
    assertNotNull(((ImageView) row.findViewById(R.id.contact_image)).getDrawable());
    // Clicking a row toggles it: Sam is selected, and Alex is selected and then deselected, so
    // only Sam stays.
    list.performItemClick(null, 2, 0);
    list.performItemClick(null, 1, 0);
    list.performItemClick(null, 1, 0);
    assertEquals(ImmutableSet.of("k-sam"), screen.adapter.getSelectedContacts());
    assertTrue(list.isItemChecked(2));

    Screens.click(screen, R.string.add_contact);
    // The Add button must have asked for a pick from the contacts list.
    IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
    assertEquals(Contacts.CONTENT_URI, pick.intent.getData());
    // The first pick is a new contact and is appended; the second is Sam, who is already listed
    // and selected, so no row is added.
    shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
        new Intent().setData(Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, "k-jordan")));
    // Lets the lookup task's callback run before the next result arrives.
    shadowOf(getMainLooper()).idle();
    shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
        new Intent().setData(Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, "k-sam")));
    shadowOf(getMainLooper()).idle();

    assertEquals(ImmutableList.of("k-mom", "k-alex", "k-sam", "k-jordan"),
        screen.adapter.getShownLookupKeys());
    assertEquals(ImmutableSet.of("k-sam", "k-jordan"), screen.adapter.getSelectedContacts());

    Screens.click(screen, R.string.continue_button);
    AfterSelectionInstructionsActivity after =
        Screens.next(screen, AfterSelectionInstructionsActivity.class);
    // The keys are compared as a set because their order in the list is not fixed.
    assertEquals(ImmutableSet.of("k-sam", "k-jordan"), ImmutableSet.copyOf(
        after.getIntent().getBundleExtra(ShowSelectionActivity.EXTRA_SAVED_ITEMS_KEY)
            .getStringArrayList(ShowSelectionActivity.SAVED_ITEMS)));
  }

  @Test
  public void afterSelectionHandsTheSameSelectionToStepFour() {
    AfterSelectionInstructionsActivity screen =
        Screens.start(AfterSelectionInstructionsActivity.class, Screens.withSelection("k-sam"));

    assertEquals("Step 3 of 4", screen.getSupportActionBar().getSubtitle());
    Screens.click(screen, R.string.continue_button);
    ShowSelectionActivity last = Screens.next(screen, ShowSelectionActivity.class);
    assertEquals(ImmutableList.of("k-sam"), last.getIntent()
        .getBundleExtra(ShowSelectionActivity.EXTRA_SAVED_ITEMS_KEY)
        .getStringArrayList(ShowSelectionActivity.SAVED_ITEMS));
  }

  @Test
  public void showSelectionListsNumbersScoresAndStartsTheSmsPart() {
    // The keys are given out of the order in which the screen lists them.
    ShowSelectionActivity screen = Screens.start(ShowSelectionActivity.class,
        Screens.withSelection("k-jordan", "k-mom", "k-sam"));
    ListView list = (ListView) screen.findViewById(R.id.contacts_list);

    assertEquals("Step 4 of 4", screen.getSupportActionBar().getSubtitle());
    assertEquals(3, screen.adapter.getCount());
    // Rows appear as Mom, Sam, Jordan, each with a phone number and a score.
    assertRow("Mom (+1 650-555-0101)", "Score: 2175", screen.adapter.getView(0, null, list));
    assertRow("Sam Rivera (650-555-0103)", "Score: 3", screen.adapter.getView(1, null, list));
    assertRow("Jordan Lee (650-555-0104)", "Score: 0", screen.adapter.getView(2, null, list));
    // Of the three selected contacts, Mom and Sam were among the suggestions; Jordan was added by
    // hand.
    assertEquals("You selected 2 of the 3 contacts that were suggested.",
        ((TextView) screen.findViewById(R.id.suggestion_scoring)).getText().toString());

    // The options menu is built by hand because the test does not render an action bar.
    Menu menu = new RoboMenu(screen);
    screen.onCreateOptionsMenu(menu);
    screen.onOptionsItemSelected(menu.findItem(R.id.start_sms_activity));
    Intent sms = shadowOf(screen).getNextStartedActivity();
    assertEquals(SmsInstructionsActivity.class.getName(), sms.getComponent().getClassName());
    // The SMS part receives the keys in the same order as the intent that started this screen.
    assertEquals(ImmutableList.of("k-jordan", "k-mom", "k-sam"), sms
        .getBundleExtra(ShowSelectionActivity.EXTRA_SAVED_ITEMS_KEY)
        .getStringArrayList(ShowSelectionActivity.SAVED_ITEMS));
  }

  /**
   * Checks one row's name column and score column as shown text.
   */
  private static void assertRow(String name, String score, View row) {
    assertEquals(name, ((TextView) row.findViewById(R.id.display_name)).getText().toString());
    assertEquals(score, ((TextView) row.findViewById(R.id.score_column)).getText().toString());
  }

  @Test
  public void helpItemOnWizardScreensOpensTheHelpDialog() {
    // Both screens get the same selection intent; only the screen that reads it uses it.
    for (Class<? extends WizardActivity> screen : ImmutableList.of(InstructionsActivity.class,
        ShowSelectionActivity.class)) {
      WizardActivity activity = Screens.start(screen, Screens.withSelection("k-mom"));
      Menu menu = new RoboMenu(activity);
      activity.onCreateOptionsMenu(menu);
      // Called after onCreateOptionsMenu, so the Help item is present before it is looked up.
      activity.onPrepareOptionsMenu(menu);

      // Returns true, which means the item was handled.
      assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.help)));
      assertEquals(activity.getString(R.string.help_text),
          shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
  }
}
