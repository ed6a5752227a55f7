/*
 * Builds the drawer's rows from AccountManager state and renders them for the ListView.
 * rebuildItems clears the list and refills it in one of three ways: guest sessions get settings,
 * contact and help; the expanded mode gets a consumer role row plus one row per role of the user;
 * otherwise an optional message center row, then operator or consumer rows, support rows and sign
 * out. updateNavItems rebuilds the list and notifies the ListView. getView picks one of two
 * layouts by view type and caches child views in a NavMenuItemHolder.
 */
package com.calvanor.navigationdrawer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.enums.PRCurrency;
import com.calvanor.payrangesdk.models.PROperator;
import com.calvanor.payrangesdk.models.PRPublicConfig;
import com.calvanor.payrangesdk.models.PRRole;
import com.calvanor.payrangesdk.models.PRUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NavigationMenuDrawerAdapter extends BaseAdapter {
	private final Context context;
	private final List<NavigationDrawerMenuItem> navItems;
	/**
	 * Ten dp in pixels, used as vertical label padding on role rows that have no company text.
	 */
	private final int paddingPx;

	/**
	 * Cached user; rebuildItems replaces it only with a non-null user, so it keeps the last user
	 * seen when AccountManager returns none.
	 */
	private PRUser user;
	/**
	 * Reloaded on every rebuild and read by getFeatureFlag.
	 */
	private PRPublicConfig publicConfig;

	private enum ViewType {
		RoleItem,
		Default
	}

	/**
	 * Cached per inflated row. The padding fields keep the label's padding from the layout, so
	 * role rows can restore it after getView overrides it.
	 */
	static class NavMenuItemHolder {
		ImageView icon;
		ImageView badge;
		ImageView moreIcon;
		TextView label;
		TextView description;
		TextView badgeCount;
		int labelPaddingLeft, labelPaddingTop, labelPaddingRight, labelPaddingBottom;
	}

	public NavigationMenuDrawerAdapter(Context context) {
		this.context = context;
		navItems = new ArrayList<>();
		user = AccountManager.getInstance().getUser();
		// Runs before paddingPx is set; building rows does not read it.
		rebuildItems(false);
		paddingPx =  Utils.convertDipToPixel(context, 10);
	}

	/**
	 * Adds the same three rows as addGuestItems.
	 */
	private void addSupportItems() {
		navItems.add(new ResourceNavigationDrawerItem(context, NavigationDrawerMenuItem.ItemId.Settings, R.drawable.ic_setting, R.string.menu_item_settings));
		navItems.add(new ResourceNavigationDrawerItem(context, NavigationDrawerMenuItem.ItemId.Questions, R.drawable.ic_emailus, R.string.contact_us));
		navItems.add(new ResourceNavigationDrawerItem(context, NavigationDrawerMenuItem.ItemId.Help, R.drawable.ic_help, R.string.title_activity_help));
	}

	/**
	 * Rooms, circle and referral rows depend on user flags. Coupon, add funds and transactions are
	 * always added, so a null user still yields those three.
	 */
	private void addUserItems(PRUser user) {
		if (user != null && user.hasRooms()){
			navItems.add(new ResourceNavigationDrawerItem(context, NavigationDrawerMenuItem.ItemId.MyRoomsScreen, R.drawable.icon_my_rooms, R.string.menu_my_rooms));
		}

		if (user != null && user.isCircleEnabled()) {
			navItems.add(new ResourceNavigationDrawerItem(context, NavigationDrawerMenuItem.ItemId.PRCircleScreen, R.drawable.ic_pr_circle, R.string.menu_circle));
		}

		navItems.add(new ResourceNavigationDrawerItem(context, NavigationDrawerMenuItem.ItemId.EnterCoupon, R.drawable.ic_coupon, R.string.coupon_enter_code));
		if (user != null && user.areReferralsEnabled()) {
			navItems.add(new ResourceNavigationDrawerItem(context, NavigationDrawerMenuItem.ItemId.RAFSCreen, R.drawable.ic_raf, R.string.refer_a_friend));
		}
		navItems.add(new ResourceNavigationDrawerItem(context, NavigationDrawerMenuItem.ItemId.ReloadAccount, R.drawable.wallet_icon, R.string.add_funds_1));
		navItems.add(new ResourceNavigationDrawerItem(context, NavigationDrawerMenuItem.ItemId.ViewTransactions, R.drawable.ic_trans_history, R.string.menu_item_view_transactions));
	}

	private void addGuestItems() {
		navItems.add(new ResourceNavigationDrawerItem(context, NavigationDrawerMenuItem.ItemId.Settings, R.drawable.ic_setting, R.string.menu_item_settings));
		navItems.add(new ResourceNavigationDrawerItem(context, NavigationDrawerMenuItem.ItemId.Questions, R.drawable.ic_emailus, R.string.contact_us));
		navItems.add(new ResourceNavigationDrawerItem(context, NavigationDrawerMenuItem.ItemId.Help, R.drawable.ic_help, R.string.title_activity_help));
	}

	/**
	 * Needs the cached user; with none, no rows are added. Rows that depend on the operator's
	 * feature flags also need a loaded operator and a level 1 user.
	 */
	private void addOperatorItems() {

		if (this.user != null) {
			PROperator operator = AccountManager.getInstance().getOperator();
			if (operator != null) {
				if(AccountManager.getInstance().isLevel1UserForOperator()) {
					if (operator.isHvcEnabled() && AccountManager.getInstance().isOwnerManager()) {
						navItems.add(new ResourceNavigationDrawerItem(context, NavigationDrawerMenuItem.ItemId.HVCScreen, R.drawable.menu_hvc, R.string.menu_hvc));
					}
					if (operator.isMobileDashboardEnabled()) {
						navItems.add(new ResourceNavigationDrawerItem(context, NavigationDrawerMenuItem.ItemId.SalesSummary, R.drawable.ic_sales_dashboard, R.string.sales_dashboard_title));
					}
					if (operator.isInsightsEnabled()) {
						navItems.add(new ResourceNavigationDrawerItem(context, NavigationDrawerMenuItem.ItemId.InsightsScreen, R.drawable.ic_menu_insights, R.string.menu_insights));
					}
					if (operator.isRemotePayEnabled()) {
						navItems.add(new ResourceNavigationDrawerItem(context, NavigationDrawerMenuItem.ItemId.RemotePayScreen, R.drawable.menu_remote_pay, R.string.menu_remote_pay));
					}

					// The PTC row is only for owners whose operator currency is USD; a null
					// currency leaves it out.
					if (AccountManager.getInstance().isOwner() && AccountManager.getInstance().getOperatorCurrency() != null &&
							AccountManager.getInstance().getOperatorCurrency().equals(PRCurrency.USD)) {
						navItems.add(new ResourceNavigationDrawerItem(context, NavigationDrawerMenuItem.ItemId.PTCHome, R.drawable.ic_ptc_home, R.string.ptc_home));
					}
				}
			}
			// Device rows go to everyone but attendants, even when no operator is loaded.
			// Maintenance also needs the operator with that feature on.
			if (!AccountManager.getInstance().isAttendant()) {
				navItems.add(new ResourceNavigationDrawerItem(context, NavigationDrawerMenuItem.ItemId.RegisterDevice, R.drawable.ic_register_device, R.string.register_device));
				navItems.add(new ResourceNavigationDrawerItem(context, NavigationDrawerMenuItem.ItemId.EditDevice, R.drawable.ic_device_edit, R.string.edit_device));
				if(operator != null && operator.isMaintenanceEnabled()) {
					navItems.add(new ResourceNavigationDrawerItem(context, NavigationDrawerMenuItem.ItemId.Maintenance, R.drawable.ic_maintenance_green, R.string.maintenance));
				}
			}
			if (AccountManager.getInstance().isLevel2UserForOperator()){
				navItems.add(new ResourceNavigationDrawerItem(context, NavigationDrawerMenuItem.ItemId.RefundCode, R.drawable.ic_refund_code, R.string.refund_code));
			}
		}
	}

	/**
	 * The consumer row has a null operator id and a new role named with the consumer string, and
	 * it is marked current when isConsumerMode is true. Each operator role row is marked only
	 * outside consumer mode, when its map key equals the chosen operator id. Rows follow the map's
	 * iteration order.
	 */
	private void addRoleItems() {
		PRUser user = AccountManager.getInstance().getUser();
		boolean isConsumerMode = isConsumerMode();
		PRRole consumerRole = new PRRole();
		consumerRole.setRole(context.getString(R.string.consumer));
		navItems.add(new RoleNavigationDrawerItem(context, null, consumerRole, isConsumerMode));
		Map<String, PRRole> roles = user.getRoles();
		String currOperatorId = AccountManager.getInstance().getChosenOperatorId();
		for(Map.Entry<String, PRRole> e:roles.entrySet()){
			String operatorId = e.getKey();
			PRRole role = e.getValue();
			navItems.add(new RoleNavigationDrawerItem(context, operatorId, role, !isConsumerMode && operatorId != null && operatorId.equals(currOperatorId)));
		}
	}

	/**
	 * Consumer mode means no chosen role, or a chosen role with an empty company; a role whose
	 * company is "" counts as consumer.
	 */
	private boolean isConsumerMode() {
		AccountManager accountManager = AccountManager.getInstance();
		PRRole chosenRole = accountManager.getChosenRole();
		return chosenRole == null || TextUtils.isEmpty(chosenRole.getCompany());
	}

	/**
	 * When v is true this builds the role list used while the drawer header is expanded; a guest
	 * session takes precedence over it.
	 */
	private void rebuildItems(boolean v) {
		navItems.clear();
		AccountManager accountManager = AccountManager.getInstance();
		publicConfig = accountManager.getPublicConfig();
		if(accountManager.getUser() != null){
			user = accountManager.getUser();
		}

		if (accountManager.isGuestSession()) {
			addGuestItems();
		}
		else if (v) {
			addRoleItems();
		}
		else {
            if(getFeatureFlag("userMessagesEnabled")){
                navItems.add(new ResourceNavigationDrawerItem(context, NavigationDrawerMenuItem.ItemId.MessageCenter, R.drawable.icon_user_notifications, R.string.message_center));
            }
			// Operator rows replace the consumer rows only when operator navigation is on and the
			// chosen role has a company.
			if (Utils.isOperatorNavEnabled(context) && !isConsumerMode()) {
				addOperatorItems();
			} else {
				addUserItems(this.user);
			}
			addSupportItems();
			addSignOutItem();
		}
	}

	/**
	 * A missing config, features map or key reads as false; a present value is cast to boolean.
	 */
	private boolean getFeatureFlag(String key){
        if(publicConfig != null && publicConfig.getFeatures() != null){
            Object v = publicConfig.getFeatures().get(key);
            if(v != null){
                return (boolean) v;
            }
        }
        return false;
    }

	/**
	 * Returning the ordinal keeps role rows and default rows in separate recycle pools, so a
	 * recycled view always has the layout that getView would inflate for that item.
	 */
	@Override
	public int getItemViewType(int position) {
		NavigationDrawerMenuItem item = getItem(position);
		if (item instanceof RoleNavigationDrawerItem)
			return ViewType.RoleItem.ordinal();
		return ViewType.Default.ordinal();
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View view, ViewGroup parent) {

		// lookup the item that we are to draw
		NavigationDrawerMenuItem item = getItem(position);
		boolean isRoleItem = item instanceof RoleNavigationDrawerItem;
		final int layoutId = isRoleItem ? R.layout.menu_list_role_item : R.layout.menu_list_item;

		// check to see if we have an actual view
		NavMenuItemHolder holder;
		if (view == null) {
			// no incoming view.  inflate a new one.
			view = LayoutInflater.from(context).inflate(layoutId, null);

			// create view holder object.
			holder = new NavMenuItemHolder();
			holder.icon = view.findViewById(R.id.nav_menu_item_icon);
			holder.label = view.findViewById(R.id.nav_menu_item_label);
			// Captured once at inflate time, before any setPadding below can change them.
			holder.labelPaddingLeft = holder.label.getPaddingLeft();
			holder.labelPaddingTop = holder.label.getPaddingTop();
			holder.labelPaddingRight = holder.label.getPaddingRight();
			holder.labelPaddingBottom = holder.label.getPaddingBottom();
			holder.badge = view.findViewById(R.id.nav_menu_item_badge);
			holder.moreIcon = view.findViewById(R.id.nav_menu_item_more_icon);
			holder.badgeCount = view.findViewById(R.id.nav_menu_item_badge_num);

			if (isRoleItem)
				holder.description = view.findViewById(R.id.nav_menu_item_desc);

			view.setTag(holder);
		}
		else {
			// recycled view.  grab the views.
			holder = (NavMenuItemHolder) view.getTag();
		}

		// populate the data
		holder.icon.setImageDrawable(item.getImage());
		holder.label.setText(item.getLabel());

		// try to populate
		if (holder.moreIcon != null) {
			if (item.id == NavigationDrawerMenuItem.ItemId.SignOut) {
				// INVISIBLE hides the arrow but keeps its space.
				holder.moreIcon.setVisibility(View.INVISIBLE);
			}
			else {
				holder.moreIcon.setVisibility(View.VISIBLE);
			}
		}
		if (holder.badge != null) {
			// turn off unless we actually want to show a badge
			holder.badge.setVisibility(View.GONE);
		}
		// Reset first because recycled rows may still show a count. It is shown only on the
		// message center row, with the flag on and more than zero unread; 3 unread shows "3".
		if (holder.badgeCount != null) {
			//hide by default
			holder.badgeCount.setVisibility(View.GONE);
			boolean isMessageEnabled = getFeatureFlag("userMessagesEnabled");
			if(item.id == NavigationDrawerMenuItem.ItemId.MessageCenter && isMessageEnabled) {
				PRUser user = AccountManager.getInstance().getUser();
				if(user != null){
					if(user.getUnreadMessagesCount() > 0){
						holder.badgeCount.setText(String.valueOf(user.getUnreadMessagesCount()));
						holder.badgeCount.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		// for roles, add the desc
		if (item instanceof RoleNavigationDrawerItem) {
			RoleNavigationDrawerItem roleItem = (RoleNavigationDrawerItem) item;
			// Rows with a company show it as the description and use the layout's padding. Without
			// one the description is hidden and the label gets paddingPx above and below.
			if (!TextUtils.isEmpty(roleItem.getRole().getCompany())) {
				holder.description.setText(roleItem.getRole().getCompany());
				holder.description.setVisibility(View.VISIBLE);
				holder.label.setPadding(holder.labelPaddingLeft, holder.labelPaddingTop, holder.labelPaddingRight, holder.labelPaddingBottom);
			}
			else {
				holder.description.setVisibility(View.GONE);
				holder.label.setPadding(0, paddingPx, 0, paddingPx);
			}
		}
			
		// return the view
		return view;
	}

	public void updateNavItems(boolean v) {
		// rebuild
		rebuildItems(v);

		// notify adapter about data change
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return navItems.size();
	}

	/**
	 * A position at or past the end yields the first row.
	 */
	@Override
	public NavigationDrawerMenuItem getItem(int position) {
		if (navItems != null) {
			if (position < navItems.size()) {
				return navItems.get(position);
			}
			else {
				return navItems.get(0);
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The ItemId ordinal serves as the row id, so Settings gives 9; reordering the enum
		// changes these ids.
		return navItems.get(position).id.ordinal();
	}

	@Override
	public int getViewTypeCount() {
		// Two, matching the values getItemViewType returns.
		return ViewType.values().length;
	}

	/**
	 * Always the last row of the default list.
	 */
	private void addSignOutItem() {
		navItems.add(new ResourceNavigationDrawerItem(context, NavigationDrawerMenuItem.ItemId.SignOut, R.drawable.ic_logout, R.string.menu_item_sign_out));
	}
}
