/*
 * Sales dashboard with four swipeable tabs for today, week, month and year. Each page the
 * ViewPager builds gets its own list adapter and fetches operator stats for its duration, and the
 * response fills that page's list. Tapping a row opens the detail activity with the chart id and
 * the duration of the tab currently shown. Page changes drive timed analytics events, and one
 * progress dialog is shared by every pending fetch.
 */
package com.calvanor.calvanor.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.activity.SalesDashboardDetailActivity;
import com.calvanor.calvanor.adapters.SalesActivityListAdapter;
import com.calvanor.calvanor.dialogs.ErrorDialog;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.calvanor.views.SlidingTabLayout;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.helpers.PRLog;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PROperatorStats;
import com.calvanor.payrangesdk.models.PRStatsChart;

import java.util.ArrayList;

public class SalesActivityFragment extends Fragment implements SalesActivityListAdapter.OnItemClick{

    private static final String TAG = "SlidingTabsBasicFragment";

    /**
     * Array order defines tab positions, the analytics event suffixes and the duration sent to the
     * API and the detail screen. getPageTitle's switch must follow the same order.
     */
    private final String[] durations = {
            "today", "week", "month", "year"
    };

    /**
     * Index into durations naming the tab whose timed analytics event is open. For example, 2 ends
     * "PAGE_VIEW_SALES_DASHBOARD_MONTH".
     */
    private int currentPage;
    /**
     * Stays false until the first page selection starts an event, so onPause does not end an event
     * that was never logged.
     */
    private boolean timedEventStarted;

    private ViewPager viewPager;

    private ProgressDialog progressDialog;

    public SalesActivityFragment() {
    }

    @Override
    public void onPause() {
        super.onPause();
        if (timedEventStarted) {
            FlurryManager.endTimedEvent("PAGE_VIEW_SALES_DASHBOARD_" + durations[currentPage].toUpperCase(), null);
        }
    }

    @Override
    public void itemClicked(String id) {
        openDetail(id);
    }

    class SalesActivityPageAdapter extends PagerAdapter {

        String getDurationForPosition(int position) {
            return durations[position];
        }

        private void loadStats(final String duration, final SalesActivityListAdapter adapter) {
            final String chosenOperatorId = AccountManager.getInstance().getChosenOperatorId();
            // With no chosen operator, no request is made and the page's list stays empty.
            if (!TextUtils.isEmpty(chosenOperatorId)) {
                showProgressDialog();
                // The handler carries this page's adapter, so each response fills the page that
                // asked for it.
                CalvaNorSDK.INSTANCE.getApiManager().fetchOperatorStats(chosenOperatorId, duration, new OperatorStatsResponseHandler(adapter));
            }
        }

        @Override
        public int getCount() {
            return durations.length;
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            return object == view;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int durationResId;
            // Position 1 and any position outside 0 to 3 both fall through to the week title.
            switch (position) {
                case 0:
                    durationResId = R.string.duration_today;
                    break;
                case 2:
                    durationResId = R.string.duration_month;
                    break;
                case 3:
                    durationResId = R.string.duration_year;
                    break;
                case 1:
                default:
                    durationResId = R.string.duration_week;
                    break;
            }
            return getContext().getResources().getString(durationResId);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            final View view = ((View)object);
            container.removeView(view);
            PRLog.i(TAG, "destroyItem() [position: " + position + "]");
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {

            // Inflate a new layout from our resources
            final View view = getActivity().getLayoutInflater().inflate(R.layout.layout_sales_activity,
                    container, false);

            // Add the newly created View to the ViewPager
            container.addView(view);

            // Each page builds a fresh, empty adapter. Data arrives only when loadStats' callback
            // runs.
            final SalesActivityListAdapter adapter = new SalesActivityListAdapter(SalesActivityFragment.this.getActivity(), new ArrayList<>(), SalesActivityFragment.this);
            final ListView listView = view.findViewById(R.id.dashboard_list_view);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row position indexes this page's adapter, and its chart id goes to
                    // openDetail.
                    PRStatsChart item = (PRStatsChart) adapter.getItem(position);
                    if (item != null) {
                        openDetail(item.getId());
                    }
                }
            });

            loadStats(getDurationForPosition(position), adapter);

            PRLog.i(TAG, "instantiateItem() [position: " + position + "]");

            // Return the View
            return view;
        }
    }

    private class OperatorStatsResponseHandler implements PRApiResultCallback<PROperatorStats> {

        private final SalesActivityListAdapter adapter;

        OperatorStatsResponseHandler(SalesActivityListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onResponse(PROperatorStats operatorConfig) {
            // The dialog is shared, so the first response or error to arrive hides it even if
            // other pages' requests are still pending.
            hideProgressDialog();
            if (operatorConfig != null && adapter != null) {
                adapter.update(operatorConfig);
            }
        }

        @Override
        public void onError(final PRBaseResponse response) {
            hideProgressDialog();
            // The status code picks the message. -103 gives the connection message, and -101, -1
            // and 400 give the unreachable message. Any other code uses the server's reason, or
            // the generic message when that is empty.
            int statusCode = response.getStatusCode();
            String message = response.getReason();
            // Without a context (fragment detached) the error is dropped silently.
            if (getContext() != null) {
                if (statusCode == -103) {
                    message = getContext().getString(R.string.error_check_internet_connection);
                } else if (statusCode == -101 || statusCode == -1 ||
                        statusCode == 400){
                    message = getContext().getString(R.string.server_unreachable);
                } else if (TextUtils.isEmpty(message)) {
                    message = getContext().getString(R.string.unexpected_error);
                }
                new ErrorDialog(getContext(), message, null).show();
            }
        }
    }

    private void openDetail(final String chartId) {
        Intent intent = new Intent(getActivity(), SalesDashboardDetailActivity.class);
        // The duration comes from the pager's visible tab, not from the page that owns the tapped
        // row. For example, tab 0 sends "today".
        intent.putExtra("durationId", durations[viewPager.getCurrentItem()]);
        intent.putExtra("chartId", chartId);
        startActivity(intent);
    }

    private void showProgressDialog() {
        // A second call while the dialog exists reuses it, so overlapping page loads show one
        // dialog.
        if (progressDialog == null) {
            progressDialog = Utils.showProgressDialog(this.getContext(), R.string.progress_processing, R.string.progress_please_wait);
        }
    }

    private void hideProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Cleared so the next showProgressDialog builds a new dialog.
            progressDialog = null;
        }
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View rootView = inflater
                .inflate(R.layout.fragment_tabs_layout, container, false);

        // Return the View
        return rootView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {

        viewPager = view.findViewById(R.id.viewpager_layout);
        viewPager.setAdapter(new SalesActivityPageAdapter());

        try {
            final SlidingTabLayout slidingTabLayout = view.findViewById(R.id.tabs_horizontal_scroll_view_layout);
            slidingTabLayout.setCustomTabView(R.layout.layout_tab_textview, R.id.tabview_textview);
            slidingTabLayout.setViewPager(viewPager);
            slidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {
                }

                @Override
                public void onPageSelected(int i) {
                    // Ends the previous tab's timed event before starting the one for the new tab,
                    // so only one is open at a time.
                    if (timedEventStarted) {
                        FlurryManager.endTimedEvent("PAGE_VIEW_SALES_DASHBOARD_" + durations[currentPage].toUpperCase(), null);
                    }
                    currentPage = i;
                    FlurryManager.logEvent("PAGE_VIEW_SALES_DASHBOARD_" + durations[currentPage].toUpperCase(), null, true);
                    timedEventStarted = true;
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }
            });

            // Week is the starting tab. currentPage is set first so analytics and onPause refer to
            // the same index.
            currentPage = 1;
            viewPager.setCurrentItem(currentPage);
        } catch (ClassCastException e){
            // do nothing
        }
    }
}
