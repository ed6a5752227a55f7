/*
 * Shows detailed sales stats for one chart and one duration, both read from the launching intent,
 * and reloads them whenever the list adapter reports a new duration. setupList builds the adapter
 * and footnote footer, then calls loadStats. The response handler pushes the result into the
 * adapter and the footnote. Flurry timed events named after the chart bracket each visible period:
 * they start on resume and after a duration change, and end on pause, on back press and before a
 * duration change, each carrying the duration as TYPE.
 */
package com.calvanor.calvanor.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.adapters.SalesDetailsListAdapter;
import com.calvanor.calvanor.dialogs.ErrorDialog;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PROperatorStatsDetails;

import java.util.ArrayList;
import java.util.HashMap;

public class SalesDashboardDetailActivity extends CalvaNorBaseActivity implements SalesDetailsListAdapter.OnDurationChange {

    /**
     * Intent extra keys; the caller supplies the duration and chart id that every request and
     * event name uses.
     */
    public static final String DURATION_ID = "durationId";
    public static final String CHART_ID = "chartId";

    private ListView listView;
    private String durationType;
    private String chartId;
    private SalesDetailsListAdapter listAdapter;

    /**
     * The event name is "PAGE_VIEW_SALES_DASHBOARD_" plus the upper-cased chart id, so chart
     * "revenue" logs "PAGE_VIEW_SALES_DASHBOARD_REVENUE". start true begins a timed event, and
     * false ends the one with that name.
     */
    private void trackPageView(boolean start) {
        HashMap<String, String> params = new HashMap<>();
        params.put("TYPE", durationType.toUpperCase());
        if (start)
            FlurryManager.logEvent("PAGE_VIEW_SALES_DASHBOARD_" + chartId.toUpperCase(), params, true);
        else
            FlurryManager.endTimedEvent("PAGE_VIEW_SALES_DASHBOARD_" + chartId.toUpperCase(), params);
    }

    private void loadStats() {
        String operatorId = AccountManager.getInstance().getChosenOperatorId();
        // Without an operator id or a non-empty duration, no request is made and no progress is
        // shown.
        if (!TextUtils.isEmpty(operatorId) && !Utils.isEmpty(durationType)) {
            showDefaultProgress();
            CalvaNorSDK.INSTANCE.getApiManager().fetchOperatorStatsDetails(operatorId, durationType, chartId, new OperatorStatsResponseHandler());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The event is ended here because onPause skips ending it once the activity is finishing.
        trackPageView(false);
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sales_dashboard_detail);

        durationType = getIntent().getStringExtra(DURATION_ID);
        chartId = getIntent().getStringExtra(CHART_ID);

        setupList();

        setActionBarTitle(R.string.sales_dashboard_title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the timed event on every resume. It is ended on pause, on back press or on a
        // duration change.
        trackPageView(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A back press has ended the event already.
        if (!isFinishing()) {
            trackPageView(false);
        }
    }

    private void setupList() {
        // The adapter starts empty with the initial duration and reports duration picks back to
        // this activity.
        listAdapter = new SalesDetailsListAdapter(this, new ArrayList<>(), durationType, this);
        listView = findViewById(R.id.dashboard_detail_list_view);
        listView.setAdapter(listAdapter);

        // The footer is inflated against the list for layout params but not attached;
        // addFooterView attaches it.
        View footnote = getLayoutInflater().inflate(R.layout.sales_footnote, listView, false);
        footnote.setClickable(false);
        listView.addFooterView(footnote);
        listView.setFooterDividersEnabled(false);
        // Loading starts only after the adapter and footer exist, because the response handler
        // writes to both.
        loadStats();
    }

    @Override
    public void durationChanged(String duration) {
        // Ending before durationType changes means the closing event carries the old TYPE and the
        // new one starts with the new TYPE.
        trackPageView(false);
        this.durationType = duration;
        trackPageView(true);
        loadStats();
    }

    private class OperatorStatsResponseHandler implements PRApiResultCallback<PROperatorStatsDetails> {
        @Override
        public void onError(PRBaseResponse error) {
            dismissProgressDialog();
            new ErrorDialog(SalesDashboardDetailActivity.this, error.getReason(), null).show();
        }

        @Override
        public void onResponse(PROperatorStatsDetails response) {
            dismissProgressDialog();
            // A null response only dismisses the progress dialog and leaves the list as it was.
            if (response != null) {
                if (listAdapter != null) {
                    listAdapter.update(response);
                }
                // The footnote lives in the footer view, so it is looked up through the list.
                TextView footNote = listView.findViewById(R.id.footnote);
                if (footNote != null)
                    footNote.setText(response.getFootNote());
            }
        }
    }
}
