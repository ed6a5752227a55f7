/*
 * Base for onboarding sub-screens, holding the OnboardingSheet they report actions to;
 * setParentSheet must run before any click handler uses parentSheet.
 */
package com.calvanor.calvanor.views.onboarding;

import android.content.Context;
import android.util.AttributeSet;

import com.calvanor.calvanor.views.funding.BaseScreen;

public class SecondaryView extends BaseScreen {
    protected OnboardingSheet parentSheet = null;

    public SecondaryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setParentSheet(OnboardingSheet parentSheet) { this.parentSheet = parentSheet; }
}
