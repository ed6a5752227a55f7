package com.calvanor.calvanor.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.recyclerview.widget.RecyclerView;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.helpers.LocalBroadCastHelper;
import com.calvanor.calvanor.helpers.biometrics.BiometricUtils;
import com.calvanor.calvanor.views.LinearLayoutManagerWithSmoothScroller;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.core.PRConfig;
import com.calvanor.payrangesdk.enums.PRAuthNType;
import com.calvanor.payrangesdk.models.PROperator;
import com.calvanor.settings.SettingsAboutItem;
import com.calvanor.settings.SettingsAdapter;
import com.calvanor.settings.SettingsAddDummyMachines;
import com.calvanor.settings.SettingsBLEManagement;
import com.calvanor.settings.SettingsBiometricLoginToggle;
import com.calvanor.settings.SettingsBleThreadToggle;
import com.calvanor.settings.SettingsChangedListener;
import com.calvanor.settings.SettingsCurrency;
import com.calvanor.settings.SettingsEnvironment;
import com.calvanor.settings.SettingsOperatorMode;
import com.calvanor.settings.SettingsPlayFeature;
import com.calvanor.settings.SettingsUserImprovement;
import com.calvanor.settings.SettingsVersionItem;
import com.calvanor.settings.types.SettingsBaseItem;
import com.calvanor.settings.types.SettingsHeaderItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings activity
 */
public class SettingsActivity extends CalvaNorBaseActivity implements SettingsChangedListener {

    /** List of items used to populate the settings activity. */
    private List<SettingsBaseItem> settingsItems;

    /** The adapter used to display settings items and process clicks on those items. */
    private SettingsAdapter settingsAdapter;

    /** Location in {@link #settingsItems} of the toggle for biometric login. */
    private int biometricToggleIndex;

    /** Location in {@link #settingsItems} of the play feature setting. */
    private int playFeatureIndex;

    /**
     * Returns a list of the items to be displayed on the activity.  The content of the list is
     * dependent on the login state of the user, the user's account, and the SDK environment.
     * @return a managed list of the supported settings items
     */
    private List<SettingsBaseItem> buildSettingsItems() {
        // A new list is built on every call and kept in settingsItems, so onSettingsChanged edits
        // the same list that the adapter last received.
        settingsItems = new ArrayList<>();

        // Only add user specific options if we actually have a user
        if (AccountManager.getInstance().isUserLoggedIn()) {
            // User Preferences
            settingsItems.add(new SettingsHeaderItem(this, R.string.user_preferences));
            settingsItems.add(new SettingsCurrency(this, null));
            if (isBiometricLoginAvailable()) {
                // The index is read before the add, so it is the toggle's own position. Moving or
                // inserting items above it shifts the spot that onSettingsChanged replaces.
                biometricToggleIndex = settingsItems.size();
                settingsItems.add(new SettingsBiometricLoginToggle(this, this));
            }
            settingsItems.add(new SettingsBLEManagement(this));
            settingsItems.add(new SettingsBleThreadToggle(this));
            settingsItems.add(new SettingsUserImprovement(this));
            // The Play item appears only when this value is positive. Zero or a negative value
            // hides it.
            if (AccountManager.getInstance().getUser().getExperienceLEnabledAt() > 0) {
                // Recorded the same way as biometricToggleIndex, so the same ordering rule
                // applies.
                playFeatureIndex = settingsItems.size();
                settingsItems.add(new SettingsPlayFeature(this, this));
            }

            // See if the current user is an operator
            PROperator prOperator = AccountManager.getInstance().getOperator();
            // The operator section needs all three conditions: an operator exists, the mobile
            // dashboard is enabled, and the app is not in consumer mode.
            if (prOperator != null
                    && prOperator.isMobileDashboardEnabled()
                    && !AccountManager.getInstance().isConsumerMode()) { // if user is an operator
                // Operator Preferences
                settingsItems.add(new SettingsHeaderItem(this, R.string.settings_operator_heading));
                settingsItems.add(new SettingsOperatorMode(this, this));
            }
        }

        // Show basic settings whether we have a user or not
        settingsItems.add(new SettingsHeaderItem(this, R.string.more));
        settingsItems.add(new SettingsAboutItem(this));
        settingsItems.add(new SettingsVersionItem(this));

        // Show debug settings, if the app environment is something other
        // than PRODUCTION or PRE_PROD
        PRConfig.PREnvironment env = CalvaNorSDK.INSTANCE.getEnvironment();
        // Debug items appear for every environment except these two. Because equals is called on
        // the constants, a null environment also shows them.
        if (!PRConfig.PREnvironment.PRODUCTION.equals(env) && !PRConfig.PREnvironment.PRE_PROD.equals(env)) {
            settingsItems.add(new SettingsHeaderItem(this, R.string.settings_debug));
            settingsItems.add(new SettingsAddDummyMachines(this));
            settingsItems.add(new SettingsEnvironment(this));
        }

        return settingsItems;
    }

    /**
     * The adapter starts empty. onResume fills it, so the list always reflects the current login
     * and account state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setActionBarTitle(R.string.settings);

        RecyclerView recyclerView = findViewById(R.id.settings_list_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManagerWithSmoothScroller(this));
        settingsAdapter = new SettingsAdapter();
        recyclerView.setAdapter(settingsAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Rebuilding here picks up login or environment changes made on other screens while this one
     * was paused.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Create the appropriate settings items.
        settingsAdapter.updateData(buildSettingsItems());
    }

    /**
     * Any key other than these three is ignored.
     */
    @Override
    public void onSettingsChanged(String key) {
        if ("show_operator_mode".equals(key)) {
            // Send a local broadcast so all activities that care can update based on the change in
            // the current operator mode setting.
            LocalBroadCastHelper.sendLocalBroadcastOperatorSettingsChanged(this);
        } else if ("TOUCH_ID_SETTING".equals(key)) {
            // Rebuild the fingerprint settings item.
            if (isBiometricLoginAvailable()) {
                // Removing and then inserting at the same index swaps in a fresh item without
                // changing the list order. If biometrics are unavailable, the list is left as is
                // but still pushed to the adapter.
                settingsItems.remove(biometricToggleIndex);
                settingsItems.add(biometricToggleIndex, new SettingsBiometricLoginToggle(this, this));
            }
            settingsAdapter.updateData(settingsItems);
        } else if ("PLAY_SETTING".equals(key)) {
            // Rebuild the Play settings item.
            settingsItems.remove(playFeatureIndex);
            settingsItems.add(playFeatureIndex, new SettingsPlayFeature(this, this));
            settingsAdapter.updateData(settingsItems);
        }
    }

    /**
     * Supporting method used to determine whether biometric login is supported or not.
     * @return true if biometric login is supported, and false if it is not
     */
    private boolean isBiometricLoginAvailable() {
        // Both conditions must hold: biometrics are enabled on the device and the account
        // authenticates by EMAIL.
        return BiometricUtils.isTouchEnabled(getApplicationContext())
                && PRAuthNType.EMAIL.equals(AccountManager.getInstance().getAuthNType());
    }
}
