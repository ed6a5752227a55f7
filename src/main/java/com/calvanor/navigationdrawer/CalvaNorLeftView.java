/*
 * Drawer panel that shows a profile header and a menu list fed by NavigationMenuDrawerAdapter, and
 * reports chosen rows through NavigationActionListener. The expanded flag is the shared state:
 * when true the adapter lists role rows for switching between the consumer role and operator
 * roles, otherwise the normal menu. A role row tap stores the choice in AccountManager and, when
 * the row has an operator id, fetches the operator behind a progress dialog. It then notifies the
 * listener and returns to the collapsed list. Owners call redrawNavigation or updateDrawerItems
 * after account state changes to refresh the header and rows.
 */
package com.calvanor.navigationdrawer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PROperator;
import com.calvanor.payrangesdk.models.PRRole;

public class CalvaNorLeftView extends LinearLayout {

    public interface NavigationActionListener {
        void onNavItemSelected(NavigationDrawerMenuItem item);
    }

    private NavigationActionListener actionListener;
    private LinearLayout profileTitleContainer;
    private TextView profileTitle;
    private ImageView profileArrow;
    private TextView profileSubTitle;
    private ListView menuList;
    private ProgressDialog progressDialog;
    private LinearLayout editProfileLayout;
    private NavigationMenuDrawerAdapter menuAdapter;


    /**
     * True while the role list is shown; it drives the arrow icon, the edit-profile row and which
     * list the adapter builds.
     */
    private boolean expanded = false;

    public CalvaNorLeftView(Activity host, NavigationActionListener actionListener) {
        super(host);
        this.actionListener = actionListener;
        LayoutInflater inflater = LayoutInflater.from(host);
        inflater.inflate(R.layout.layout_calvanor_left_nav, this);
        LinearLayout profileView = findViewById(R.id.profile_layout);
        // Header taps are ignored in guest sessions; onProfileHeaderClicked decides what they do
        // otherwise.
        profileView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!AccountManager.getInstance().isGuestSession()) {
                    onProfileHeaderClicked();
                }
            }
        });

        profileTitle = findViewById(R.id.profile_title);
        profileTitleContainer = findViewById(R.id.profile_title_container);
        profileArrow = findViewById(R.id.profile_arrow);
        profileSubTitle = findViewById(R.id.profile_sub_title);
        menuList = findViewById(R.id.menu_list);
        menuList.setDividerHeight(0);

        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Role rows switch the active role; every other row is forwarded through
                // selectItemAt.
                final NavigationDrawerMenuItem item = menuAdapter.getItem(i);
                if (item instanceof RoleNavigationDrawerItem)
                {
                    // Without a signed-in user a role tap does nothing and the list stays
                    // expanded.
                    if (AccountManager.getInstance().getUser() == null)
                    {
                        return;
                    }
                    RoleNavigationDrawerItem roleNavigationDrawerItem = (RoleNavigationDrawerItem) item;
                    PRRole chosenRole = roleNavigationDrawerItem.getRole();
                    String chosenOperatorId = roleNavigationDrawerItem.getOperatorId();
                    if (chosenRole != null) {
                        // The choice is stored before the fetch, so the adapter's consumer-mode
                        // check sees it when the list is rebuilt.
                        AccountManager.getInstance().setChosenOperatorAndRole(chosenOperatorId, chosenRole);
                        // The consumer row carries no operator id, so it finishes at once without
                        // a fetch.
                        if (!TextUtils.isEmpty(chosenOperatorId)) {
                            showProgressDialog();
                            // Success and failure end the same way; the fetched operator is not
                            // read here, only the dialog is closed and the list refreshed.
                            AccountManager.getInstance().fetchOperator(chosenOperatorId, new PRApiResultCallback<PROperator>() {
                                @Override
                                public void onResponse(PROperator operator) {
                                    onRoleSwitchFinished(item);
                                }

                                @Override
                                public void onError(PRBaseResponse errorModel) {
                                    onRoleSwitchFinished(item);
                                }
                            });
                        } else {
                            onRoleSwitchFinished(item);
                        }
                    }

                }
                else {
                    // check if we can keep the button pressed on
                    if (menuList != null) {
                        // Flips the row's checked state; selectItemAt then checks it again, so the
                        // tapped row ends up checked.
                        boolean keepPressed = !menuList.isItemChecked(i);
                        menuList.setItemChecked(i, keepPressed);
                    }

                    selectItemAt(i);
                }
            }
        });
        editProfileLayout = findViewById(R.id.edit_profile);
        Button editProfileButton = findViewById(R.id.edit_profile_btn);
        editProfileButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selecting -1 sends a UserProfileNavigationMenuItem to the listener, and
                // updateDrawerItems then resets expanded to false and shows the default list.
                expanded = !expanded;
                selectItemAt(-1);
                updateDrawerItems();
            }
        });
        menuAdapter = new NavigationMenuDrawerAdapter(getContext());
        menuList.setAdapter(menuAdapter);
    }

    /**
     * Clearing the reference makes the next showProgressDialog create a fresh dialog.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /**
     * With operator navigation on, the header toggles the role list and logs a role-change menu
     * event only when opening it. Otherwise it acts like the profile row and collapses the menu.
     */
    private void onProfileHeaderClicked() {
        if (Utils.isOperatorNavEnabled(getContext())) {
            if(!expanded) {
                FlurryManager.logEvent("EVENT_MENU_ACTION", FlurryManager.getDataMap("action", "DASHBOARD_ROLE_CHANGE"));
            }
            expanded = !expanded;
            menuAdapter.updateNavItems(expanded);
            updateProfileHeader();
        }
        else {
            selectItemAt(-1);
            updateDrawerItems();
        }
    }

    /**
     * A negative position stands for the profile header and sends a new
     * UserProfileNavigationMenuItem. Other positions send the adapter's row, and nothing is sent
     * without a listener.
     */
    private void selectItemAt(int pos) {
        // set the checked states.
        if (menuList != null) {
            menuList.setItemChecked(pos, true);
        }

        if (actionListener != null && menuList != null) {
            NavigationMenuDrawerAdapter adapter = (NavigationMenuDrawerAdapter) menuList.getAdapter();
            if (pos < 0) {
                actionListener.onNavItemSelected(new UserProfileNavigationMenuItem());
            }
            else if (adapter != null){
                NavigationDrawerMenuItem item = adapter.getItem(pos);
                actionListener.onNavItemSelected(item);
            }
        }
    }

    /**
     * Reuses an existing dialog by resetting its texts and showing it again.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = Utils.showProgressDialog(
                    getContext(),
                    R.string.progress_processing,
                    R.string.progress_please_wait);
        } else {
            progressDialog.setTitle(R.string.progress_processing);
            progressDialog.setMessage(getResources().getString(R.string.progress_please_wait));
            progressDialog.show();
        }
    }

    /**
     * Refreshes the name, arrow, mode subtitle and edit-profile row from AccountManager and
     * expanded. Without operator navigation the arrow points right and the subtitle and edit row
     * are hidden.
     */
    private void updateProfileHeader() {
        profileTitle.setText(Utils.getNameFromUser(getContext()));
        if (Utils.isOperatorNavEnabled(getContext())) {
            profileArrow.setImageResource(expanded ? R.drawable.ic_up : R.drawable.ic_down);
            // Here any non-empty company counts as operator mode.
            if (AccountManager.getInstance().getChosenRole() != null &&
                    !TextUtils.isEmpty(AccountManager.getInstance().getChosenRole().getCompany())) {
                profileSubTitle.setText(R.string.operator_mode);
            } else {
                profileSubTitle.setText(R.string.consumer_mode);
            }
            profileSubTitle.setVisibility(VISIBLE);
            editProfileLayout.setVisibility(expanded ? VISIBLE : GONE);
        } else {
            profileArrow.setImageResource(R.drawable.ic_right);
            profileSubTitle.setVisibility(GONE);
            editProfileLayout.setVisibility(GONE);
        }
    }

    /**
     * Closes the dialog before notifying the listener; updateDrawerItems at the end leaves
     * expanded false and rebuilds the default list for the new role.
     */
    private void onRoleSwitchFinished(NavigationDrawerMenuItem item) {
        dismissProgressDialog();
        actionListener.onNavItemSelected(item);
        expanded = !expanded;
        updateProfileHeader();
        updateDrawerItems();
    }

    /**
     * Guests lose the arrow and title, and the rows are rebuilt collapsed. expanded itself is left
     * as is, so the arrow drawn by updateProfileHeader still follows it.
     */
    public void redrawNavigation() {

        boolean guestSession = AccountManager.getInstance().isGuestSession();
        profileArrow.setVisibility(guestSession ? GONE : VISIBLE);
        profileTitleContainer.setVisibility(guestSession ? GONE : VISIBLE);
        updateProfileHeader();
        editProfileLayout.setVisibility(GONE);
        if (menuAdapter != null) {
            menuAdapter.updateNavItems(false);
        }
    }

    /**
     * Clears expanded before redrawNavigation, so the header there is drawn in the collapsed
     * state.
     */
    public void updateDrawerItems() {
        menuAdapter.updateNavItems(false);
        expanded = false;
        editProfileLayout.setVisibility(GONE);
        redrawNavigation();
    }
}
