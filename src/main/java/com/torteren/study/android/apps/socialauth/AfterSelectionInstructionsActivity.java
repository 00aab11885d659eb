/*
 * Shows the instructions that come after the contact selection and, on Continue, starts
 * ShowSelectionActivity. The saved-items bundle that this screen was started with is passed on
 * under the same key, so the selection moves through this step unchanged.
 */
package com.torteren.study.android.apps.socialauth;

import static com.torteren.study.android.apps.socialauth.ShowSelectionActivity.EXTRA_SAVED_ITEMS_KEY;
import static com.torteren.study.android.apps.socialauth.WizardSteps.STEP_NUMBER_AFTER_SELECTION_INSTRUCTIONS;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Tells the user what comes after the selection, then hands the selection on.
 */
public class AfterSelectionInstructionsActivity extends WizardActivity {

  public AfterSelectionInstructionsActivity() {
    super(STEP_NUMBER_AFTER_SELECTION_INSTRUCTIONS);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.after_selection_instructions_activity);
  }

  public void continueButtonClicked(View view) {
    // The bundle is taken from this screen's own starting intent rather than rebuilt, so whatever
    // ContactSelectionActivity packed reaches the next step as is; if that extra is absent,
    // getBundleExtra returns null and the next screen gets no bundle.
    startActivity(new Intent(this, ShowSelectionActivity.class)
        .putExtra(EXTRA_SAVED_ITEMS_KEY, getIntent().getBundleExtra(EXTRA_SAVED_ITEMS_KEY)));
  }
}
