/*
 * Shows the sales dashboard screen: sets the layout and action bar title, puts a
 * SalesActivityFragment in the container on first creation, and turns the action bar's up button
 * into a back press.
 */
package com.calvanor.calvanor.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.calvanor.calvanor.R;
import com.calvanor.calvanor.fragments.SalesActivityFragment;

/**
 * The operator's sales dashboard (the menu's SalesDashboard item): hosts the sales activity tabs.
 */
public class SalesDashboardActivity extends CalvaNorBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sales_dashboard);
        setActionBarTitle(R.string.sales_dashboard_title);
        // On recreation the fragment manager restores the fragment it already holds, so adding it
        // only when there is no saved state avoids a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.sales_dashboard_container, new SalesActivityFragment()).commit();
        }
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
