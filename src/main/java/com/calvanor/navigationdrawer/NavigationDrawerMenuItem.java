/*
 * Base for drawer rows: each has a fixed ItemId while subclasses supply the icon and label; the
 * package-private constructor limits subclasses to this package.
 */
package com.calvanor.navigationdrawer;

import android.graphics.drawable.Drawable;

public abstract class NavigationDrawerMenuItem {

	public enum ItemId {
		UserAccount,
		RegisterDevice,
		EditDevice,
		PTCHome,
		SalesDashboard,
		SalesSummary,
		EnterCoupon,
		ReloadAccount,
		ViewTransactions,
		Settings,
		Questions,
		Help,
		SignOut,
		RoleChange,
		RefundCode,
		MessageCenter,
		Maintenance,
		RAFSCreen,
		MyRoomsScreen,
		InsightsScreen,
		RemotePayScreen,
		PRCircleScreen,
		HVCScreen
	}
	
	public final ItemId id;
	
	NavigationDrawerMenuItem(ItemId id) {
		this.id = id;
	}
	
	public abstract Drawable getImage();
	
	public abstract String getLabel();
}
