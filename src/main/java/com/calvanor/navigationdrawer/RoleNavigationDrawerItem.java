/*
 * Drawer item for switching roles. Its id is always RoleChange, its label is the role's own text,
 * and its icon shows whether this role is the selected one. It also exposes the operator id and
 * role given at construction.
 */
package com.calvanor.navigationdrawer;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.calvanor.calvanor.R;
import com.calvanor.payrangesdk.models.PRRole;

public class RoleNavigationDrawerItem extends NavigationDrawerMenuItem {
    private final PRRole role;
    private final boolean selected;
    private final Context context;
    private final String operatorId;

    public RoleNavigationDrawerItem(Context context, String operatorId, PRRole role, boolean selected) {
        super(ItemId.RoleChange);
        this.context = context;
        this.operatorId = operatorId;
        this.role = role;
        this.selected = selected;
    }

    @Override
    public Drawable getImage() {
        // A selected role gets the profile_selected drawable, and any other role gets the plain
        // profile drawable.
        int resId = selected ? R.drawable.profile_selected : R.drawable.profile;
        return context.getResources().getDrawable(resId);
    }

    @Override
    public String getLabel() {
        return role.getRole();
    }

    public String getOperatorId() {
        return operatorId;
    }

    public PRRole getRole() {
        return role;
    }
}
