package com.torteren.study.android.apps.socialauth.queries;

/**
 * An object that knows a phone number.
 */
public interface HasPhoneNumber {
    /**
     * Log entries are matched to contacts via PhoneNumberUtils.compare on this value.
     */
    public String getNumber();
}
