/*
 * Eight kinds of secondary onboarding screen; OnboardingInfoView reacts only to the SMS types and
 * reset-done.
 */
package com.calvanor.calvanor.views.onboarding;

public enum SecondScreenType {
    SECOND_SCREEN_TYPE_SMS_SIGNUP,
    SECOND_SCREEN_TYPE_SMS_LOGIN,
    SECOND_SCREEN_TYPE_FORGOT_PASSWORD,
    SECOND_SCREEN_TYPE_RESET_DONE,
    SECOND_SCREEN_TYPE_EMAIL_SIGNUP,
    SECOND_SCREEN_TYPE_EMAIL_LOGIN,
    SECOND_SCREEN_TYPE_PHONE_LOGIN,
    SECOND_SCREEN_TYPE_2FA_CODE
}
