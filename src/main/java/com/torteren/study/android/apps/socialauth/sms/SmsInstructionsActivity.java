package com.torteren.study.android.apps.socialauth.sms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.torteren.study.android.apps.socialauth.R;
import com.torteren.study.android.apps.socialauth.ShowSelectionActivity;

import java.util.ArrayList;
import java.util.Set;

/**
 * An activity that displays information about how to select contacts for the SMS wizard.
 */
public class SmsInstructionsActivity extends ActionBarActivity implements DialogInterface.OnClickListener {

    private static final String PREFKEY_INSTRUCTIONS = "sms.SmsInstructionsActivity";
    private static final String PREFKEY_SELECTED_CONTACTS = "selected.contacts";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_instructions_activity);

        // The launching intent must carry an EXTRA_SAVED_ITEMS_KEY bundle with a SAVED_ITEMS
        // list. A missing bundle fails here.
        ArrayList<String> sentContacts =
                getIntent().getBundleExtra(ShowSelectionActivity.EXTRA_SAVED_ITEMS_KEY)
                        .getStringArrayList(ShowSelectionActivity.SAVED_ITEMS);
        // Each creation replaces the stored selection. Copying into a set drops duplicate entries,
        // and ImmutableSet rejects null elements.
        getSharedPreferences(PREFKEY_INSTRUCTIONS, MODE_PRIVATE)
                .edit()
                .putStringSet(PREFKEY_SELECTED_CONTACTS, ImmutableSet.copyOf(sentContacts))
                .apply();
    }

    /**
     * Returns an empty set if nothing has been stored yet.
     */
    public static Set<String> selectedContacts(Context context) {
        // The selected contacts are kept in this activity's SharedPrefs for later screens.
        return context.getSharedPreferences(PREFKEY_INSTRUCTIONS, MODE_PRIVATE)
                .getStringSet(PREFKEY_SELECTED_CONTACTS, ImmutableSet.<String>of());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The dialog is not cancelable, so its button, which finishes this activity, is the only
        // way out.
        cannotContinueDialog = new AlertDialog.Builder(this).setMessage(
                getResources().getString(R.string.sms_alert_does_not_support))
                .setCancelable(false)
                .setTitle(R.string.sms_alert_does_not_support_title)
                .setPositiveButton(R.string.sms_alert_does_not_support_button, this)
                .create();

        // This is checked on every start, so the device state is re-evaluated when the user
        // returns.
        if (!canContinueActivity()) {
            cannotContinueDialog.show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStart builds and shows a new dialog each time.
        cannotContinueDialog.dismiss();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        finish();
    }

    public void continueButtonClicked(View view) {
        Intent intent = new Intent(this, SelectContactsActivity.class);
        startActivity(intent);
    }

    /**
     * @return true if the user should be allowed to continue using the app; false if
     * they should be barred.
     */
    public boolean canContinueActivity() {
        // Both SMS support and a default SMS package are required.
        return SentSmsMessage.DEFAULT_SMS_MANAGER.supportsSms(this) &&
                SentSmsMessage.DEFAULT_SMS_MANAGER.getDefaultSmsPackage(this) != null;
    }

    @VisibleForTesting
    AlertDialog cannotContinueDialog;

}
