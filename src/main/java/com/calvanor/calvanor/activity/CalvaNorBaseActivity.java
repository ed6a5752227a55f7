/*
 * Base activity shared by the app's screens: it sets up the action bar, registers with the account
 * manager for user updates, shows push-notification popups and manages one progress dialog.
 * onCreate registers both the user-update listener and a local broadcast receiver, and onDestroy
 * removes both. onStart records this class's simple name as the current activity, and the push
 * handler compares against that name so that only the foreground screen shows the popup.
 * Subclasses change behaviour through the hook methods (onBroadCastReceived, onRefreshPressed,
 * needsBackButton, needsRefreshButton, onUserUpdated, onOutageClosed), and through
 * registerReciever to listen for extra broadcast actions.
 */
package com.calvanor.calvanor.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.dialogs.CalvaNorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialogListenerImpl;
import com.calvanor.calvanor.dialogs.PushNotificationInfoDialog;
import com.calvanor.calvanor.helpers.PushNotification;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.calvanor.views.BalanceView;
import com.calvanor.payrangesdk.models.PRCampaign;
import com.calvanor.payrangesdk.models.PRUser;

import java.util.List;

public class CalvaNorBaseActivity extends AppCompatActivity implements AccountManager.UserUpdateListener {

    /** A reference to the current account manager object. */
    AccountManager accountManager;
    /** The dialog used to display progress during asynchronous processing. */
    ProgressDialog progressDialog;

    /**
     * Looked up once in onResume from the current content view; it stays null if the layout has no
     * view with that id.
     */
    private BalanceView balanceView;
    /**
     * Holds the open push popup and is cleared by its dismiss listener, so it is non-null only
     * while a popup is showing.
     */
    private PushNotificationInfoDialog pushNotificationDialog;

    /**
     * Push broadcasts are handled here; every other action that registerReciever added is
     * forwarded to onBroadCastReceived.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("BROADCAST_PUSH_NOTIFICATION".equals(intent.getAction())) {
                handlePushNotification(intent);
            } else {
                onBroadCastReceived(intent);
            }
        }
    };

    /**
     * The receiver stays registered until onDestroy, so stopped screens still receive pushes. They
     * return here without touching the intent unless the activity is not destroyed and its simple
     * class name matches the current activity recorded in onStart.
     */
    private void handlePushNotification(Intent intent) {
        String current = AccountManager.getInstance().getCurrentActivity();
        if (isDestroyed() || (current == null) || !current.equals(getClass().getSimpleName())) {
            return;
        }
        String message = intent.getStringExtra("push_notification_message");
        boolean hidePopup = intent.getBooleanExtra("push_notification_hidepopup", false);

        // A missing or empty message, or the hide-popup flag, skips the dialog but still falls
        // through to clearing the extras.
        if (!TextUtils.isEmpty(message) && !hidePopup) {
            String url = intent.getStringExtra("push_notification_url");
            String label = intent.getStringExtra("push_notification_urlLinkText");
            String data = intent.getStringExtra("push_notification_data");
            // The campaign is parsed from the raw data extra and passed with the message, URL and
            // link label into the popup content.
            PRCampaign campaign = Utils.parseCampaignFromPushJSON(data);

            PushNotification pushContent = new PushNotification(message, campaign, url, label);

            // Clear the dialog reference once it is dismissed.
            pushNotificationDialog = new PushNotificationInfoDialog(this, pushContent, null,
                    new CalvaNorDialogListenerImpl() {
                @Override
                public void onDismiss(CalvaNorDialog dialog, CalvaNorDialog.Result result, String amount) {
                    super.onDismiss(dialog, result, amount);
                    pushNotificationDialog = null;
                }
            });
            pushNotificationDialog.show();
        }
        // Clear the push notification extras from the intent.
        intent.removeExtra("BROADCAST_PUSH_NOTIFICATION");
        intent.removeExtra("PUSH_NOTIFICATION_SERVICE");
        intent.removeExtra("push_notification_message");
        intent.removeExtra("push_notification_data");
        intent.removeExtra("push_notification_hidepopup");
        intent.removeExtra("push_notification_url");
        intent.removeExtra("push_notification_urlLinkText");
    }

    /**
     * Dismiss the progress dialog, if any.
     */
    void dismissProgressDialog() {
        // The reference is kept when the activity is already destroyed. A dialog that exists but
        // is not showing is still dropped, so the next showProgressDialog creates a new one.
        if ((progressDialog != null) && !isDestroyed()) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /**
     * Hook read by setCustomActionBarTitle: true wires the custom up icon to onBackPressed, and
     * false hides it.
     */
    public boolean needsBackButton() {
        return true;
    }

    /**
     * Hook read by setCustomActionBarTitle: true wires the refresh icon to onRefreshPressed, and
     * false hides it.
     */
    public boolean needsRefreshButton() {
        return false;
    }

    /**
     * Finishes the activity with the slide_out_right animation.
     */
    @Override
    public void onBackPressed() {
        // An IllegalStateException thrown by the back handling is caught and ignored, and in that
        // case finish and the slide transition are skipped.
        try {
            super.onBackPressed();
            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        } catch (IllegalStateException ise) {
        }
    }

    /**
     * Receives every broadcast whose action is not the push action, so only actions added through
     * registerReciever reach it.
     */
    protected void onBroadCastReceived(Intent intent) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
        // The listener added here is removed in onDestroy, where accountManager is also set to
        // null, so the field must not be used after destruction.
        accountManager = AccountManager.getInstance();
        accountManager.addUserUpdateListener(this);
        // A null list registers the receiver for the push action only.
        List<String> list = null;
        registerReciever(list);
    }

    /**
     * Empty default for the account manager's outage-closed callback; screens that show outage
     * state override it.
     */
    @Override
    public void onOutageClosed() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        accountManager.removeUserUpdateListener(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        accountManager = null;
    }

    public void onRefreshPressed() {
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
        if (balanceView == null) {
            balanceView = findViewById(R.id.prepaid_balance_view);
        }
        // reloadUser runs with a null callback on every resume, so nothing here waits for its
        // result.
        accountManager.reloadUser(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The name is recorded by simple class name, so two instances of the same activity class
        // look the same to handlePushNotification.
        AccountManager.getInstance().setCurrentActivity(getClass().getSimpleName());
        FlurryManager.logEvent("ACTIVITY_START",
                FlurryManager.getDataMap("name", getClass().getSimpleName()));
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryManager.logEvent("ACTIVITY_STOP",
                FlurryManager.getDataMap("name", getClass().getSimpleName()));
    }

    protected void registerReciever(List<String> list) {
        // Unregistering first makes repeated calls replace the filter instead of adding a second
        // registration. The push action is always included, and a null or empty list adds nothing
        // else.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        IntentFilter filter = new IntentFilter("BROADCAST_PUSH_NOTIFICATION");
        if ((list != null) && (list.size() > 0)) {
            for (String action : list) {
                filter.addAction(action);
            }
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
    }

    /**
     * hexColor must be a string Color.parseColor accepts, such as "#RRGGBB". The dark variant
     * looks up the up icon in the custom view, so setCustomActionBarTitle must have installed that
     * view first.
     */
    public void setCustomActionBarColor(String hexColor, boolean dark) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(hexColor)));
            if (dark) {
                // change the back arrow color.
                ImageView backArrow = actionBar.getCustomView().findViewById(R.id.up_icon);
                //noinspection deprecation
                backArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_left_black));
            }
        }
    }

    /**
     * Hides the title text and shows the given drawable in its place; it also expects the custom
     * view installed by setCustomActionBarTitle.
     */
    public void setCustomActionBarImage(int drawable) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            TextView titleTextView = actionBar.getCustomView().findViewById(R.id.action_bar_title);
            titleTextView.setVisibility(View.GONE);

            ImageView logoImageView = actionBar.getCustomView().findViewById(R.id.action_bar_image);
            //noinspection deprecation
            logoImageView.setImageDrawable(getResources().getDrawable(drawable));
            logoImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates a fresh custom view on each call, so the title, icon visibility and click listeners
     * are rebuilt every time, and earlier changes from setCustomActionBarImage or
     * setCustomActionBarColor are lost.
     */
    public void setCustomActionBarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            // setDisplayOptions replaces the whole option mask, so from here on only the custom
            // view is shown and navigation comes from its own up icon.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.layout_action_bar_title);

            TextView titleTextView = actionBar.getCustomView().findViewById(R.id.action_bar_title);
            titleTextView.setText(title);

            ImageView upIcon = actionBar.getCustomView().findViewById(R.id.up_icon);

            if (needsBackButton()) {
                upIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
            } else {
                upIcon.setVisibility(View.GONE);
            }

            ImageView refreshIcon = actionBar.getCustomView().findViewById(R.id.refresh_icon);

            if (needsRefreshButton()) {
                refreshIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onRefreshPressed();
                    }
                });
            } else {
                refreshIcon.setVisibility(View.GONE);
            }
        }
    }

    void setActionBarTitle(@StringRes int stringRes) {
        // Resolves the string resource and delegates to setCustomActionBarTitle.
        setCustomActionBarTitle(getString(stringRes));
    }

    /**
     * Show a progress dialog with the default settings.
     */
    void showDefaultProgress() {
        // Passes 0 down the chain to showProgressDialog(0, 0), which substitutes the default
        // processing title and please-wait message.
        showProgress(0);
    }

    /**
     * Show a progress dialog with the specified title, shown next to a spinner while an
     * asynchronous call (e.g. REST API call) is processed.
     *
     * @param titleResource The resource ID for the title text of the progress dialog.
     */
    void showProgress(int titleResource) {
        showProgressDialog(titleResource, 0);
    }

    /**
     * Show a progress dialog with the specified title and message, shown next to a spinner while an
     * asynchronous call (e.g. REST API call) is processed.
     *
     * @param title   A resource ID for the title text of the progress dialog.
     * @param message A resource ID for the message text of the progress dialog.
     */
    void showProgressDialog(int title, int message) {
        // Any value of 0 or below selects the default text, so 0 means "use the default".
        if (title <= 0) {
            title = R.string.progress_processing;
        }
        if (message <= 0) {
            message = R.string.progress_please_wait;
        }
        // Nothing is shown once the activity is finishing. Otherwise one dialog is created through
        // Utils, and later calls update and reshow that same instance until dismissProgressDialog
        // drops it.
        if (!isFinishing()) {
            if (progressDialog == null) {
                progressDialog = Utils.showProgressDialog(this, title, message);
            } else {
                progressDialog.setTitle(title);
                progressDialog.setMessage(getResources().getString(message));
                progressDialog.show();
            }
        }
    }

    /**
     * Called when the user's details are updated.
     * This base implementation does nothing; subclasses can override this method
     * to update the user interface when the user's details are updated.
     *
     * @param user The updated user details.
     */
    @Override
    public void onUserUpdated(PRUser user) {
    }
}
