/*
 * Collects a claimant name and phone number from two text fields and rejects each one that is
 * empty. When both are filled, it stores them in a private SharedPreferences file and then opens
 * ApproveMessageActivity. The static getters read the same file and keys, so other classes can
 * fetch the values. For example, SmsContentRenderer.makeRenderer uses them, and they return null
 * until a continue click has saved values at least once.
 */
package com.torteren.study.android.apps.socialauth.sms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;

import com.google.common.annotations.VisibleForTesting;
import com.torteren.study.android.apps.socialauth.R;

/**
 * Activity screen that lets the user enter their name and phone number for the sake of filling
 * out the SMS body.
 */
public class SetupNameActivity extends ActionBarActivity {

    /**
     * The file name and the two keys below are shared by the writer and the static readers, so
     * renaming any one of them leaves earlier saved values unreachable.
     */
    @VisibleForTesting
    static final String PREFKEY_SETUP_NAME_ACTIVITY = "SetupNameActivity";
    @VisibleForTesting
    static final String PREFKEY_CLAIMANT_NAME = "ClaimantName";

    @VisibleForTesting
    static final String PREFKEY_CLAIMANT_PHONE = "ClaimantPhone";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_name_activity);
    }

    public void continueButtonClicked(View view) {
        EditText nameEditText = (EditText) findViewById(R.id.edit_text);
        String claimantName = nameEditText.getText().toString();
        EditText phoneEditText = (EditText) findViewById(R.id.edit_text_phone);
        String claimantPhone = phoneEditText.getText().toString();
        // Both fields are checked before deciding, so two empty fields show two errors at once and
        // nothing is saved. A value of only spaces is not equal to "" and passes.
        boolean error = false;
        if (claimantName.equals("")) {
            nameEditText.setError(getResources().getString(R.string.setup_name_error_empty));
            error = true;
        }
        if (claimantPhone.equals("")) {
            phoneEditText.setError(getResources().getString(R.string.setup_name_phone_error_empty));
            error = true;
        }
        if (!error) {
            // apply() updates the in-memory preferences before writing to disk in the background,
            // so the next screen can read the values through getClaimantName right away.
            getSharedPreferences(PREFKEY_SETUP_NAME_ACTIVITY, MODE_PRIVATE)
                    .edit()
                    .putString(PREFKEY_CLAIMANT_NAME, claimantName)
                    .putString(PREFKEY_CLAIMANT_PHONE, claimantPhone)
                    .apply();
            Intent intent = new Intent(this, ApproveMessageActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Retrieves the stored claimant's name, or null if none has been saved.
     */
    public static String getClaimantName(Context context) {
        return context.getSharedPreferences(PREFKEY_SETUP_NAME_ACTIVITY, MODE_PRIVATE)
                .getString(PREFKEY_CLAIMANT_NAME, null);
    }

    /**
     * Like getClaimantName, this returns null until a save has happened.
     */
    public static String getClaimantPhone(Context context) {
        return context.getSharedPreferences(PREFKEY_SETUP_NAME_ACTIVITY, MODE_PRIVATE)
                .getString(PREFKEY_CLAIMANT_PHONE, null);
    }
}
