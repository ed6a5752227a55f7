/*
 * Three bottom-bar kinds: funding, login and signup.
 */
package com.calvanor.calvanor.views.onboarding;

public enum BottomBarType {
    BOTTOM_BAR_SHOW_TYPE_FUNDING,
    BOTTOM_BAR_SHOW_TYPE_LOGIN,
    BOTTOM_BAR_SHOW_TYPE_SIGNUP
}
