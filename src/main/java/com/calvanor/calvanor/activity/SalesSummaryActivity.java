/*
 * Shows the operator's summary sales stats in a list with a footnote footer, loaded once when the
 * activity is created. setupList creates the empty adapter and footer, then calls loadSummary.
 * loadSummary's callback updates the adapter and the footnote text. A Flurry timed page-view event
 * runs from onStart until onStop, and back or home finishes with a slide-right animation.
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
import com.calvanor.calvanor.adapters.SalesSummaryListAdapter;
import com.calvanor.calvanor.dialogs.ErrorDialog;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PROperatorStatsDetails;

import java.util.ArrayList;

public class SalesSummaryActivity extends CalvaNorBaseActivity {

    private ListView listView;
    private SalesSummaryListAdapter summaryAdapter;

    private void loadSummary() {
        String operatorId = AccountManager.getInstance().getChosenOperatorId();
        // No operator id means no request and no progress dialog.
        if (!TextUtils.isEmpty(operatorId)) {
            showDefaultProgress();
            CalvaNorSDK.INSTANCE.getApiManager().fetchOperatorStatsSummary(operatorId, new PRApiResultCallback<PROperatorStatsDetails>() {
                @Override
                public void onError(PRBaseResponse error) {
                    dismissProgressDialog();
                    // The error dialog shows the SDK's reason text directly.
                    new ErrorDialog(SalesSummaryActivity.this, error.getReason(), null).show();
                }

                @Override
                public void onResponse(PROperatorStatsDetails response) {
                    dismissProgressDialog();
                    if (summaryAdapter != null) {
                        // The adapter replaces its rows with this response's data.
                        summaryAdapter.update(response);
                    }
                    // The footnote sits in the list's footer view, so it is found through the
                    // list.
                    TextView footnote = listView.findViewById(R.id.footnote);
                    if (footnote != null) {
                        footnote.setText(response.getFootNote());
                    }
                }
            });
        }
    }

    private void setupList() {
        // The adapter starts empty until the first response arrives.
        summaryAdapter = new SalesSummaryListAdapter(this, new ArrayList<>());
        listView = findViewById(R.id.dashboard_summary_list_view);
        listView.setAdapter(summaryAdapter);

        View footnote = getLayoutInflater().inflate(R.layout.sales_footnote, null, false);
        footnote.setClickable(false);
        listView.addFooterView(footnote);
        listView.setFooterDividersEnabled(false);
        // Loading starts after the adapter and footer are in place, since the callback touches
        // both.
        loadSummary();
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

        setContentView(R.layout.activity_sales_summary);

        setupList();

        setActionBarTitle(R.string.sales_summary_activity_title);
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
    protected void onStart() {
        super.onStart();
        // Starts a timed page-view event with no parameters; onStop ends it, so each start/stop
        // cycle logs one visit.
        FlurryManager.logEvent("PAGE_VIEW_SALES_SUMMARY", null, true);
    }

    @Override
    protected void onStop() {
        // The event is ended before super.onStop runs.
        FlurryManager.endTimedEvent("PAGE_VIEW_SALES_SUMMARY", null);
        super.onStop();
    }
}
