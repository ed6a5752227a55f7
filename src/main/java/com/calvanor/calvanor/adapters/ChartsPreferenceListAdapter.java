/*
 * Shows one row per chart preference with a name and an on/off switch, and lets the user toggle
 * charts while keeping at least one enabled. getView inflates a row and wires its switch listener
 * once per recycled view, then on every bind stores the row position in the switch tag before
 * setting the checked state, so the listener always reads the row currently shown. A real toggle
 * changes the preference object in place and reports its index to the listener. update replaces
 * the contents of the list held here and redraws.
 */
package com.calvanor.calvanor.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.dialogs.ErrorDialog;
import com.calvanor.payrangesdk.models.PRChartPreference;

import java.util.ArrayList;
import java.util.List;

public class ChartsPreferenceListAdapter extends ArrayAdapter<PRChartPreference> {

    private final Activity activity;
    private List<PRChartPreference> preferences;
    private final OnChartPreferenceUpdated listener;

    public interface OnChartPreferenceUpdated {
        void chartPreferenceChanged(int index, PRChartPreference chartPreference);
    }

    public ChartsPreferenceListAdapter(Activity context, List<PRChartPreference> preferences, OnChartPreferenceUpdated listener) {
        super(context, R.layout.preference_list_item, preferences);
        this.activity = context;
        this.preferences = preferences;
        this.listener = listener;
    }

    /**
     * Counts enabled preferences and stops at the second one, so true means zero or one is
     * enabled; with enabled, disabled, enabled it returns false at index 2.
     */
    private boolean isAtMostOneEnabled() {
        int enabledChartCount = 0;
        for (int i = 0; i < preferences.size(); i++) {

            if (preferences.get(i).isEnabled()) {
                enabledChartCount = enabledChartCount + 1;
            }
            if (enabledChartCount > 1) {
                return false;
            }
        }
        return true;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        PreferencesItemHolder holder;

        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.preference_list_item, parent, false);
            holder = new PreferencesItemHolder();
            holder.nameView = convertView.findViewById(R.id.preference_name);
            holder.switchView = convertView.findViewById(R.id.preference_switch);

            holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // This listener is attached only once per view, so the current row position
                    // is read from the switch tag that getView sets on every bind.
                    final int currentPosition = (Integer) buttonView.getTag();
                    PRChartPreference chartPreference = preferences.get(currentPosition);

                    if (listener != null && chartPreference != null) {

                        // Binding also calls setChecked, which can fire this listener, but then
                        // the bound state equals isEnabled and nothing happens, so only user
                        // toggles get past this check.
                        if (chartPreference.isEnabled() != isChecked) {

                            // Turning off a chart while at most one is enabled would leave none,
                            // so the switch is flipped back and an error shown; the
                            // setChecked(true) call re-enters this listener, which then sees
                            // isEnabled already true and does nothing.
                            if (!isChecked && isAtMostOneEnabled()) {
                                buttonView.setChecked(true);
                                ErrorDialog errorDialog = new ErrorDialog(activity, R.string.minimum_one_chart_needed, null);
                                errorDialog.show();
                                return;
                            }

                            chartPreference.setEnabled(isChecked);
                            listener.chartPreferenceChanged(currentPosition, chartPreference);
                        }
                    }
                }
            });

            convertView.setTag(holder);

        } else {
            holder = (PreferencesItemHolder)convertView.getTag();
        }

        PRChartPreference chartPreference = preferences.get(position);

        if (chartPreference.getName() != null) {
            holder.nameView.setText(chartPreference.getName());
        }

        // The tag must be set before setChecked, because setChecked can fire the listener, which
        // reads this tag.
        holder.switchView.setTag(position);
        holder.switchView.setChecked(chartPreference.isEnabled());

        return convertView;
    }

    public void update(List<PRChartPreference> collectionSales) {

        if (preferences != null) {
            preferences.clear();
        } else {
            preferences = new ArrayList<>();
        }

        if (collectionSales != null && !collectionSales.isEmpty()) {
            preferences.addAll(collectionSales);
        }

        notifyDataSetChanged();
    }

    private static class PreferencesItemHolder {
        TextView nameView;
        Switch switchView;
    }
}
