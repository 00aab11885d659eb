/*
 * Base activity for wizard screens that shows the current step out of TOTAL_WIZARD_STEPS as the
 * action bar subtitle. Subclasses pass their step number to the constructor, and onPostCreate
 * formats it once the layout and support action bar exist.
 */
package com.torteren.study.android.apps.socialauth;

import static com.torteren.study.android.apps.socialauth.WizardSteps.TOTAL_WIZARD_STEPS;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.google.common.annotations.VisibleForTesting;

/**
 * Superclass for any activity used to
 * step a user through this codelab
 */
public class WizardActivity extends HelpMenuActivity {

  @VisibleForTesting
  int wizardStepNumber;

  public WizardActivity(int wizardStepNumber) {
    this.wizardStepNumber = wizardStepNumber;
  }

  @Override
  public void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setSubtitle(String.format(getResources().
        getString(R.string.wizard_step_info), wizardStepNumber,
        TOTAL_WIZARD_STEPS));
  }
}
