/*
 * Drawer menu item whose icon and label come from Android resource ids. Both are resolved through
 * the stored context on every getImage or getLabel call, so they follow the current configuration,
 * such as locale.
 */
package com.calvanor.navigationdrawer;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ResourceNavigationDrawerItem extends NavigationDrawerMenuItem {
    private final int imageResId;
    private final int labelResId;
    private final Context context;

    public ResourceNavigationDrawerItem(Context context,
                                        ItemId id,
                                        int imageResId,
                                        int labelResId) {
        super(id);
        this.context = context;
        this.imageResId = imageResId;
        this.labelResId = labelResId;
    }

    @Override
    public Drawable getImage() {
        return context.getResources().getDrawable(imageResId);
    }

    @Override
    public String getLabel() {
        return context.getResources().getString(labelResId);
    }
}
