/*
 * Fixed step numbers for the four-screen wizard; the last step is tied to TOTAL_WIZARD_STEPS so
 * the selection screen always reads as the final one.
 */
package com.torteren.study.android.apps.socialauth;

/**
 * Step numbers of the wizard activities.
 */
public final class WizardSteps {

  public static final int TOTAL_WIZARD_STEPS = 4;
  public static final int STEP_NUMBER_INSTRUCTIONS_ACTIVITY = 1;
  public static final int STEP_NUMBER_CONTACT_SELECTION_ACTIVITY = 2;
  public static final int STEP_NUMBER_AFTER_SELECTION_INSTRUCTIONS = 3;
  public static final int STEP_NUMBER_SHOW_SELECTION_ACTIVITY =
      TOTAL_WIZARD_STEPS;

  private WizardSteps() {
    // Do not instantiate
  }
}
