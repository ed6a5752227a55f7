/*
 * Drawer entry for the user account with no image or label of its own; both getters return null.
 */
package com.calvanor.navigationdrawer;

import android.graphics.drawable.Drawable;

public class UserProfileNavigationMenuItem extends NavigationDrawerMenuItem {

    public UserProfileNavigationMenuItem() {
        super(ItemId.UserAccount);
    }

    @Override
    public Drawable getImage() {
        return null;
    }

    @Override
    public String getLabel() {
        return null;
    }
}
