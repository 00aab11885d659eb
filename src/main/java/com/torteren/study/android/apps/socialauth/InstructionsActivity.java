/*
 * Acts as the wizard's first screen: it shows the instructions layout, and its Continue button
 * starts the contact selection screen.
 */
package com.torteren.study.android.apps.socialauth;

import static com.torteren.study.android.apps.socialauth.WizardSteps.STEP_NUMBER_INSTRUCTIONS_ACTIVITY;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The app's start: tells the user what the wizard does.
 */
public class InstructionsActivity extends WizardActivity {

  public InstructionsActivity() {
    super(STEP_NUMBER_INSTRUCTIONS_ACTIVITY);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.instructions_activity);
  }

  public void continueButtonClicked(View view) {
    // No selection exists yet, so the intent carries no saved-items bundle.
    startActivity(new Intent(this, ContactSelectionActivity.class));
  }
}
