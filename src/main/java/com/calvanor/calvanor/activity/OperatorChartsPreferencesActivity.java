/*
 * Lets the operator switch dashboard charts on and off. onCreate binds an adapter to
 * chartPreferences and loads the saved preferences. Each toggle reported by the adapter updates
 * the shared list in place and sends the whole list to the server. One response handler class
 * serves both calls: the load passes defaultIndex and replaces the list, while a save passes the
 * toggled position and the previous state so a failure can switch that row back.
 */
package com.calvanor.calvanor.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.adapters.ChartsPreferenceListAdapter;
import com.calvanor.calvanor.dialogs.ErrorDialog;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRChartPreference;
import com.calvanor.payrangesdk.models.PRId;
import com.calvanor.payrangesdk.models.PRPreferences;
import com.calvanor.payrangesdk.models.PRUserPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to modify which charts are shown on the operator dashboard.
 */
public class OperatorChartsPreferencesActivity
        extends CalvaNorBaseActivity
        implements ChartsPreferenceListAdapter.OnChartPreferenceUpdated {

    /**
     * Private class to listen to preferences API calls
     */
    private class PreferencesResponseHandler implements PRApiResultCallback<PRUserPreferences> {
        /**
         * defaultIndex (-1) for the initial load, otherwise the row the user toggled.
         */
        private final int position;
        /**
         * For a save this holds the value from before the toggle, so applyEnabledState undoes the
         * change.
         */
        private final boolean enabled;
        PreferencesResponseHandler(int position, boolean enabled) {
            this.position = position;
            this.enabled = enabled;
        }
        /**
         * Writes the stored state back into the row and hands the adapter a copy of the list. For
         * example, switching row 2 on and failing to save sets row 2 off again.
         */
        private void applyEnabledState() {
            if (!Utils.isEmpty(chartPreferences) && (chartPreferences.get(position) != null)) {
                chartPreferences.get(position).setEnabled(enabled);
                if (preferencesAdapter != null) {
                    preferencesAdapter.update(new ArrayList<>(chartPreferences));
                }
            }
        }
        @Override
        public void onError(PRBaseResponse error) {
            applyEnabledState();
            dismissProgressDialog();
            new ErrorDialog(OperatorChartsPreferencesActivity.this, R.string.preference_update_failure, null).show();
        }
        @SuppressWarnings("unchecked")
        @Override
        public void onResponse(PRUserPreferences response) {
            dismissProgressDialog();
            // Save responses return here, leaving the locally toggled list as it is, so only the
            // initial load replaces the list.
            if (position != defaultIndex) {
                return;
            }
            if ((response != null) && (response.getPreferences() != null)) {
                // This local list shadows the field. The field is cleared and refilled from it, so
                // the adapter and savePreferences keep sharing the same field instance.
                List<PRChartPreference> chartPreferences = response.getPreferences().getChartPreferences();
                if (chartPreferences != null) {
                    if (OperatorChartsPreferencesActivity.this.chartPreferences != null) {
                        OperatorChartsPreferencesActivity.this.chartPreferences.clear();
                    } else {
                        OperatorChartsPreferencesActivity.this.chartPreferences = new ArrayList<>();
                    }
                    OperatorChartsPreferencesActivity.this.chartPreferences.addAll(chartPreferences);
                    if (preferencesAdapter != null) {
                        preferencesAdapter.update(chartPreferences);
                    }
                }
            }
        }
    }

    private List<PRChartPreference> chartPreferences = new ArrayList<>();
    /**
     * Position marker for the load call, which has no row.
     */
    private final int defaultIndex = -1;
    private ChartsPreferenceListAdapter preferencesAdapter;

    private void loadPreferences() {
        showDefaultProgress();
        PRId user = AccountManager.getInstance().getUser();
        CalvaNorSDK.INSTANCE.getApiManager().fetchUserPreferences(user.getId(),
                new PreferencesResponseHandler(defaultIndex, true));
    }

    /**
     * The whole current list is sent, already holding the new value set by chartPreferenceChanged.
     * The handler gets !enabled as the state to restore on error.
     */
    private void savePreferences(int position, boolean enabled) {
        PRId user = AccountManager.getInstance().getUser();
        PRPreferences preferences = new PRPreferences();
        preferences.setChartPreferences(chartPreferences);
        showProgress(R.string.progress_saving);
        CalvaNorSDK.INSTANCE.getApiManager().updateUserPreferences(user.getId(), preferences,
                new PreferencesResponseHandler(position, !enabled));
    }

    // ChartsPreferenceListAdapter.OnChartPreferenceUpdated interface

    @Override
    public void chartPreferenceChanged(int position, PRChartPreference preference) {
        // The list is updated before saving so the request carries the new state; get(position)
        // expects position to be within the list.
        if ((chartPreferences != null) && (chartPreferences.get(position) != null))
        {
            chartPreferences.get(position).setEnabled(preference.isEnabled());
            savePreferences(position, preference.isEnabled());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operator_chart_preferences);
        setActionBarTitle(R.string.settings_dashboard_charts);
        // The adapter receives the same list instance that the load handler later clears and
        // refills.
        preferencesAdapter = new ChartsPreferenceListAdapter(this, chartPreferences, this);
        ListView preferences = findViewById(R.id.operator_dashboard_preferences);
        preferences.setAdapter(preferencesAdapter);
        loadPreferences();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
