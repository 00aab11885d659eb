/*
 * Builds SMS text by filling the sms_code_content format with the claimant's name, the claimant's
 * phone and a per-recipient code. The code is chosen from CODE_LIST by the digit sum of the
 * recipient's preferred phone number, taken modulo the list length. Without a recipient, a
 * redacted string replaces the code. makeRenderer loads the name and phone saved by
 * SetupNameActivity, and the constructor's null checks make it throw if setup has not stored them
 * yet.
 */
package com.torteren.study.android.apps.socialauth.sms;

import android.content.Context;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.torteren.study.android.apps.socialauth.PhoneLookupTask;
import com.torteren.study.android.apps.socialauth.R;
import com.torteren.study.android.apps.socialauth.queries.RawContactPhoneQuery;

/**
 * Generates the content to be put in an SMS.
 */
public class SmsContentRenderer {
    public SmsContentRenderer(Context context, String claimantName,
                              String claimantPhoneNumber) {
        this.context = Preconditions.checkNotNull(context);
        this.claimantName = Preconditions.checkNotNull(claimantName);
        claimantPhone = Preconditions.checkNotNull(claimantPhoneNumber);
}

    /**
     * @return a personalized message for the given recipient.
     */
    public String getMessage(PhoneLookupTask.PresentableContact contactReceiving) {
        // The format string must take three arguments in this order: name, phone, code.
        return String.format(context.getResources().getString(R.string.sms_code_content),
                getClaimantName(), getClaimantsPhoneNumber(), generateCode(contactReceiving));
    }

    /**
     * @return a generic message not tied to any particular recipient.
     */
    public String getMessage() {
        return getMessage(null /* message has no recipient */);
    }

    private String getClaimantName() {
        return claimantName;
    }

    private String getClaimantsPhoneNumber() {
        return claimantPhone;
    }

    private String generateCode(PhoneLookupTask.PresentableContact contact) {
        // For example, "555-1234" sums to 25 from its digits plus -1 for the dash, giving 24. Then
        // 24 % 10 = 4, which selects CODE_LIST[4] = 9868.
        return contact == null
                ? context.getResources().getString(R.string.sms_code_redacted)
                : Integer.toString(CODE_LIST[sumPhoneNumberDigits(contact) % CODE_LIST.length]);
    }

    private int sumPhoneNumberDigits(PhoneLookupTask.PresentableContact contact) {
        Optional<RawContactPhoneQuery.RawContactPhone> phoneNumber =
                contact.getPreferredPhoneNumber();
        if (!phoneNumber.isPresent()) {
            // A contact with no preferred number sums to 0, so it always gets CODE_LIST[0].
            return 0;
        }

        int acc = 0;
        for (char c : phoneNumber.get().getPhoneNumber().toCharArray()) {
            // getNumericValue returns -1 for non-numerics (dashes and spaces)
            acc += Character.getNumericValue(c);
        }
        // Separators count as -1, so a number like "--" sums to -2. A negative remainder would
        // index outside the array, so the sum is made non-negative.
        return Math.abs(acc);
    }

    public static SmsContentRenderer makeRenderer(Context context) {
        return new SmsContentRenderer(context, SetupNameActivity.getClaimantName(context),
                SetupNameActivity.getClaimantPhone(context));
    }

    private final Context context;
    private final String claimantName;
    private final String claimantPhone;


    /**
     * The same digit sum always maps to the same code, which lets tests compute the expected code
     * for a contact.
     */
    @VisibleForTesting
    static final int[] CODE_LIST = {
            4770, 6937, 1067, 8599, 9868,
            4404, 6183, 6335, 9901, 5961
    };
}
