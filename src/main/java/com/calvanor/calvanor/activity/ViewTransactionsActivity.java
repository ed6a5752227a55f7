/*
 * Shows the signed-in user's transactions for the wallet chosen in the bottom bar, with a detail
 * dialog per row, a support-email report button, and a barcode scan for rows that still have a
 * scan pending. onCreate builds the list, adapter and bottom bar and starts the first load.
 * onResume then applies the support-email and filter extras from the launching intent once each. A
 * scan runs as a chain: a row tap stores the transaction id, the camera permission is requested,
 * the scanner opens, and its result redeems the offer against the stored id and reloads the list.
 */
package com.calvanor.calvanor.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.GooglePayManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.dialogs.AlertDialog;
import com.calvanor.calvanor.dialogs.ConfirmDialog;
import com.calvanor.calvanor.dialogs.ErrorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialog;
import com.calvanor.calvanor.dialogs.CalvaNorDialogListenerImpl;
import com.calvanor.calvanor.helpers.EmailHelper;
import com.calvanor.calvanor.helpers.PermissionHelper;
import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.calvanor.views.BottomBar;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRTransactionList;
import com.calvanor.payrangesdk.models.PRUser;
import com.calvanor.payrangesdk.models.PRUserTransaction;
import com.calvanor.rate.RateCalvaNor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ViewTransactionsActivity extends CalvaNorBaseActivity implements GooglePayManager.GooglePayListener,
        PermissionHelper.PermissionListener {
    public static final String EXTRA_SUPPORT_EMAIL_SUBJECT = "EXTRA_SUPPORT_EMAIL_SUBJECT";
    public static final String EXTRA_SUPPORT_EMAIL_BODY_LINES = "EXTRA_SUPPORT_EMAIL_BODY_LINES";
    public static final String EXTRA_FILTER_TRANSACTIONS = "EXTRA_FILTER_TRANSACTIONS";
    /**
     * Any non-empty filter extra other than the purchase or funding values, this one included,
     * clears the type filter in onResume.
     */
    public static final String FILTER_TXN_SHOW_ALL_TXNS = "show_transactions";
    public static final String FILTER_TXN_SHOW_FUNDING_TXNS = "show_fundings";
    public static final String FILTER_TXN_SHOW_PURCHASE_TXNS = "show_purchases";

    /**
     * Tells the scanner result apart from the Google Pay result in onActivityResult.
     */
    private static final int SCANNER_REQUEST_CODE = 103;
    /**
     * Request code used when the permission-denied dialog opens the system app-details screen.
     */
    private static final int SETTINGS_REQUEST_CODE = 105;
    private TransactionAdapter transactionAdapter;
    private ListView transactionListView;
    private BottomBar bottomBar;
    /**
     * Set just before the camera permission request and read when the scanner returns, so it holds
     * the most recently tapped transaction.
     */
    private String pendingScanTransactionId;
    private PermissionHelper permissionHelper;

    /**
     * Filled from intent extras in onResume; when empty at report time, the subject falls back to
     * "Problem with transaction".
     */
    public String emailSubjectForReportedTransaction = null;
    public String emailBodyLinesForReportedTransaction = null;
    /**
     * Either "purchase", "funding" or null, compared exactly against each transaction's type when
     * a load response arrives; null keeps every transaction.
     */
    public String txnTypeFilter = null;

    /**
     * Inflates one child row into the transaction_row container of rootView and is used by both
     * list rows and the detail dialog. parent supplies layout params only, since attachToRoot is
     * false. A null child still adds an empty row.
     */
    private void addChildTransactionRow(View rootView, LayoutInflater inflater, ViewGroup parent, PRUserTransaction childTransaction) {
        LinearLayout linearLayout = rootView.findViewById(R.id.transaction_row);

        View view = inflater.inflate(R.layout.layout_transaction_child, parent, false);
        linearLayout.addView(view);

        TextView amount = view.findViewById(R.id.child_transaction_amount);
        TextView details = view.findViewById(R.id.child_transaction_details);

        if (childTransaction != null) {
            // Description-only children show no amount. Otherwise the server's preformatted amount
            // is used, falling back to local formatting in the bottom bar's currency.
            if (!childTransaction.isDescriptionOnly()) {
                amount.setVisibility(View.VISIBLE);
                String d = Utils.formatValueToDollars(childTransaction.getAmount(), bottomBar.getCurrency());
                String formattedAmount = childTransaction.getFormatedAmount();
                amount.setText(!TextUtils.isEmpty(formattedAmount) ? formattedAmount : d);
            }
            details.setText(childTransaction.getDescription());
        }
    }

    /**
     * Opens this app's system details page so the user can grant the camera permission after
     * denying it.
     */
    private void openAppSettings() {
        Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(settingsIntent, SETTINGS_REQUEST_CODE);
    }

    /**
     * Acts only on a non-null result carrying a non-empty barcode, which also covers a scanner
     * that was cancelled without data.
     */
    private void handleScanResult(Intent data) {
        if (data != null) {
            String scannedBarcode = data.getStringExtra("ScannerActivity.scannedData");

            if (!TextUtils.isEmpty(scannedBarcode)) {
                // Redeems the scanned code against the transaction whose scan button was tapped.
                AccountManager.getInstance().redeemProdutScanOffer(scannedBarcode, pendingScanTransactionId, new PRApiResultCallback<PRUser>() {
                    @Override
                    public void onError(PRBaseResponse error) {
                        // The product-scan count is reset before the finishing check, so the reset
                        // happens even if the activity is closing.
                        RateCalvaNor.getInstance().resetProductScanCount(ViewTransactionsActivity.this);
                        if (!isFinishing()) {
                            int statusCode = error.getStatusCode();
                            String reason = error.getReason();
                            // Maps SDK status codes to local messages: -103 gives the
                            // check-connection text, -101 or -1 gives server-unreachable, and any
                            // other code keeps the server's reason.
                            if (statusCode == -103) {
                                reason = getString(R.string.error_check_internet_connection);
                            } else if (statusCode == -101 || statusCode ==  -1) {
                                reason = getString(R.string.server_unreachable);
                            }

                            new ErrorDialog(ViewTransactionsActivity.this, getString(R.string.dialog_title_error), reason, null).show();
                            // Reloads so the row's scan-pending state reflects the server after
                            // the attempt.
                            if (transactionAdapter != null) {
                                transactionAdapter.reloadTransactions();
                            }
                        }
                    }

                    @Override
                    public void onResponse(PRUser response) {
                        if (!isFinishing()) {
                            // The server's reason is the message, shown under a fixed title.
                            new AlertDialog(ViewTransactionsActivity.this, response.getReason(), "Offer Approved").show();
                            if (transactionAdapter != null) {
                                transactionAdapter.reloadTransactions();
                            }
                        }
                        // Counted whether or not the activity is finishing, as the reset on error is.
                        RateCalvaNor.getInstance().incrementProductScanCount(getApplicationContext());
                    }
                });
            }
        }
    }

    /**
     * Only a DONE result, from the Settings button, opens app settings; any other dismissal just
     * closes the dialog.
     */
    private void showPermissionDeniedDialog(int title, int message) {
        ConfirmDialog dialog = new ConfirmDialog(this, title, message, R.string.settings, new CalvaNorDialogListenerImpl() {
            @Override
            public void onDismiss(CalvaNorDialog stockDialog, CalvaNorDialog.Result result, String tag) {
                if (result.equals(CalvaNorDialog.Result.DONE)) {
                    openAppSettings();
                }
            }
        });

        dialog.show();
    }

    /**
     * Does nothing without a user. The permission result arrives through the PermissionHelper
     * callbacks below, not directly.
     */
    private void startScanForTransaction(String transactionId) {
        if (AccountManager.getInstance().getUser() != null) {
            pendingScanTransactionId = transactionId;
            permissionHelper.requestPermission(Manifest.permission.CAMERA, 0, false);
        }
    }

    private void showTransactionDetails(int position, AdapterView<?> parent) {
        // The position comes from a list click, so it is within range and getItem does not return
        // null here.
        PRUserTransaction t = (PRUserTransaction) transactionAdapter.getItem(position);
        final String transactionId = t.getId();

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.dialog_view_transaction, parent, false);

        List<PRUserTransaction> childTransactions = t.getChildTransactions();

        // Child rows are inserted into the dialog layout before the parent's own fields are
        // filled.
        if (!Utils.isEmpty(childTransactions)) {
            for (int j = 0; j < childTransactions.size(); j++) {
                addChildTransactionRow(view, inflater, parent, childTransactions.get(j));
            }
        }

        TextView tDescTextView = view.findViewById(R.id.transaction_details);
        tDescTextView.setText(t.getDescription());

        TextView dollarAmountTextView = view.findViewById(R.id.transaction_amount);
        String d = Utils.formatValueToDollars(t.getAmount(), bottomBar.getCurrency());
        String formattedAmount = t.getFormatedAmount();
        // Uses the same amount rule as the list rows: server-formatted text first, then local
        // formatting.
        dollarAmountTextView.setText(!TextUtils.isEmpty(formattedAmount) ? formattedAmount : d);

        final Button button = view.findViewById(R.id.button_report_problem);
        // Each report sends the transaction id together with any subject and body supplied through
        // the launching intent.
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FlurryManager.logEvent("EVENT_SUPPORT_REQUEST", FlurryManager.getDataMap("action", "TRANSACTIONS"));
                String subject = TextUtils.isEmpty(emailSubjectForReportedTransaction) ? "Problem with transaction" : emailSubjectForReportedTransaction;
                // send detail as part of the email
                EmailHelper.sendSupportEmail(ViewTransactionsActivity.this, subject, emailBodyLinesForReportedTransaction, transactionId);
            }
        });

        final LinearLayout nonRefundableLayout = view.findViewById(R.id.view_non_refundable);
        // Non-refundable transactions disable the report button and show the notice; the else
        // branch hides the notice.
        if (t.getNonRefundable()) {
            button.setEnabled(false);
            nonRefundableLayout.setVisibility(View.VISIBLE);

        } else {
            nonRefundableLayout.setVisibility(View.GONE);
        }
        builder.setView(view);
        builder.setTitle(getResources().getString(R.string.transaction_dialog_title));

        // The dialog is created before the Done listener is set so that the listener can dismiss
        // it.
        final android.app.AlertDialog alertDialog = builder.create();
        Button done = view.findViewById(R.id.button_done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Order matters here: bottomBar must be assigned before reloadTransactions runs, because the
     * fetch reads its wallet id and row binding reads its currency.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_transactions);

        setActionBarTitle(R.string.title_activity_view_transactions);
        transactionListView = findViewById(R.id.list_transactions);
        transactionListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showTransactionDetails(position, parent);
            }
        });

        transactionAdapter = new TransactionAdapter(this);
        transactionListView.setAdapter(transactionAdapter);

        bottomBar = findViewById(R.id.bottom_bar);
        // Any wallet change reloads the list for the new wallet and closes the funding bar dialog.
        bottomBar.setActivityAndListener(this, new BottomBar.BottomBarListener() {

            @Override
            public void onWalletChange(String walletId) {
                transactionAdapter.reloadTransactions();
                bottomBar.hideFundingBarDialog();
            }

            @Override
            public void onBottomBarOpenStatusChange(boolean isOpen) {
                // nothing to do in this activity for this event
            }

            @Override
            public void onNewUserButtonClicked() {
            }

            @Override
            public void onSignInButtonClicked() {
            }
        });

        // Filtering is applied when the asynchronous response arrives, so a filter set later in
        // onResume still affects this first load.
        transactionAdapter.reloadTransactions();

        // Created last, since only row scan taps use it, and those need a loaded list.
        permissionHelper = new PermissionHelper(this, this);

    }

    /**
     * Permanent denial and a one-off denial show the same settings prompt with different title and
     * message.
     */
    @Override
    public void OnNeverAskAgain(String permission, int requestCode) {
        showPermissionDeniedDialog(R.string.permission_needed, R.string.camera_permission_denied_permanently);
    }

    @Override
    public void OnPermissionDenied(String permission, int requestCode) {
        showPermissionDeniedDialog(R.string.error_sorry, R.string.camera_permission_denied_for_scanning);
    }

    /**
     * Permission granted: the scanner is launched, and its result returns through onActivityResult
     * with SCANNER_REQUEST_CODE.
     */
    @Override
    public void OnPermissionGranted(String permission, int requestCode) {
        Intent scannerActivityIntent = new Intent(this, ScannerActivity.class);
        startActivityForResult(scannerActivityIntent, SCANNER_REQUEST_CODE);
    }

    @Override
    public void OnShowRationale(String permission, int requestCode) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the system result to the helper, which dispatches to the On* callbacks above.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The scanner's resultCode is not checked; handleScanResult filters on the data itself.
        if (requestCode == SCANNER_REQUEST_CODE) {
            handleScanResult(data);
        } else if (requestCode == GooglePayManager.LOAD_PAYMENT_DATA_REQUEST_CODE) {
            // result of the Google Pay request
            GooglePayManager.getInstance().onActivityResult(requestCode, resultCode, data, this);
        }
    }

    /**
     * Closes the progress dialog and passes the token and amount to the bottom bar to fund the
     * wallet.
     */
    @Override
    public void onGooglePayTokenRecieved(String token, int dollarAmount, int errorCode, JSONObject tokenJSON) {
        dismissProgressDialog();
        bottomBar.fundUsingGooglePlay(token, dollarAmount, tokenJSON);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each extra is replaced with "" after it is read, so its isEmpty check fails on later
        // resumes and it is applied only once per delivery.
        Intent intent = getIntent();
        String txnScreenEmailSubject = intent.getStringExtra(EXTRA_SUPPORT_EMAIL_SUBJECT);
        if (!TextUtils.isEmpty(txnScreenEmailSubject)) {
            // The alert asks the user to pick the transaction to report; the report button then
            // uses this subject.
            emailSubjectForReportedTransaction = txnScreenEmailSubject;
            // show alert
            new AlertDialog(this, R.string.select_a_transaction_to_report).show();
            // reset intent
            intent.putExtra(EXTRA_SUPPORT_EMAIL_SUBJECT, "");
        }
        String txnScreenEmailBodyLines = intent.getStringExtra(EXTRA_SUPPORT_EMAIL_BODY_LINES);
        if (!TextUtils.isEmpty(txnScreenEmailBodyLines)) {
            emailBodyLinesForReportedTransaction = txnScreenEmailBodyLines;
            intent.putExtra(EXTRA_SUPPORT_EMAIL_BODY_LINES, "");
        }
        String txnScreenFilter = intent.getStringExtra(EXTRA_FILTER_TRANSACTIONS);
        if (!TextUtils.isEmpty(txnScreenFilter)) {
            // For example, "show_purchases" sets the filter to "purchase" and "show_fundings" sets
            // it to "funding"; any other value shows all transactions.
            if (FILTER_TXN_SHOW_PURCHASE_TXNS.equals(txnScreenFilter)) {
                txnTypeFilter = "purchase";
            }
            else if (FILTER_TXN_SHOW_FUNDING_TXNS.equals(txnScreenFilter)) {
                txnTypeFilter = "funding";
            }
            else {
                txnTypeFilter = null;
            }

            // reset intent
            intent.putExtra(EXTRA_FILTER_TRANSACTIONS, "");
        }

        // check if the user is suspended
        AccountManager.getInstance().checkUserSuspension(this);
    }

    /**
     * <p>
     * List Adapter to show the transaction list.
     * </p>
     *
     */
    private class TransactionAdapter extends BaseAdapter {
        /**
         * Backing list for the adapter. It is cleared at the start of every reload and refilled
         * only on a successful response.
         */
        final List<PRUserTransaction> transactions = new ArrayList<>();
        private final Context context;

        TransactionAdapter(Context context) {
            this.context = context;
        }

        /**
         * These helpers look up the activity's progress bar and empty view on each call instead of
         * holding references.
         */
        private void hideProgress() {
            ProgressBar progressBar = findViewById(R.id.progress_transactions);
            progressBar.setVisibility(View.GONE);
        }

        private void setEmptyViewVisible(boolean visible) {
            View emptyView = findViewById(R.id.empty_transaction_view);
            if (visible) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }

        private void showProgress() {
            ProgressBar progressBar = findViewById(R.id.progress_transactions);
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Clears the list and notifies first so stale rows disappear while loading. Without auth
         * credentials nothing is fetched, and the progress bar stays visible over an empty list.
         */
        void reloadTransactions() {
            transactions.clear();
            showProgress();
            notifyDataSetChanged();

            // Refreshes the inherited accountManager reference before the credentials check.
            accountManager = AccountManager.getInstance();

            if (accountManager.hasAuthCredentials()) {
                // Fetches for the wallet currently selected in the bottom bar.
                CalvaNorSDK.INSTANCE.getApiManager().fetchUserTransactions(bottomBar.getWalletId(), new PRApiResultCallback<PRTransactionList>() {
                    @Override
                    public void onError(PRBaseResponse error) {
                        // On error the list stays empty and the empty view is left unchanged; only
                        // the dialog reports the failure.
                        hideProgress();
                        int statusCode = error.getStatusCode();
                        String reason = error.getReason();
                        if (statusCode == -103) {
                            reason = getString(R.string.error_check_internet_connection);
                        } else if (statusCode == -101 || statusCode ==  -1) {
                            reason = getString(R.string.server_unreachable);
                        }
                        new ErrorDialog(ViewTransactionsActivity.this, reason, null).show();
                    }

                    @Override
                    public void onResponse(PRTransactionList response) {
                        hideProgress();
                        transactionListView.setVisibility(View.VISIBLE);
                        // Cleared again here so that, when reloads overlap, the list holds only
                        // the items from the response being applied.
                        transactions.clear();
                        // check if we are supposed to filter some transactions
                        if (TextUtils.isEmpty(txnTypeFilter)) {
                            // show all transactions
                            if (response.getTransactions() != null) {
                                transactions.addAll(response.getTransactions());
                            }
                        }
                        else if (response.getTransactions() != null) {
                            // show only specific types of transactions
                            for (PRUserTransaction transaction : response.getTransactions()) {
                                // Exact, case-sensitive match. With filter "funding", a
                                // transaction of type "purchase" is skipped.
                                if (txnTypeFilter.equals(transaction.getTransactionType())) {
                                    transactions.add(transaction);
                                }
                            }
                        }
                        // The empty view shows when nothing remains, either because the response
                        // had no items or because the filter removed them all.
                        setEmptyViewVisible(transactions.isEmpty());
                        notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public int getCount() {
            return transactions.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null instead of throwing for a position past the end.
            if (position < transactions.size()) {
                return transactions.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            // The id is the transaction object's hashCode, and hasStableIds below reports these
            // ids as stable.
            return transactions.get(position).hashCode();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Inflates a new row on every call instead of reusing convertView, so child rows added
         * below never build up on a recycled view.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.layout_transaction,
                    parent, false);

            TextView dollarAmountTextView = rowView.findViewById(R.id.transaction_amount);
            TextView tDescTextView = rowView.findViewById(R.id.transaction_details);
            final Button buttonScan = rowView.findViewById(R.id.tap_to_scan_button);
            TextView header1 = rowView.findViewById(R.id.header1_details);
            TextView header2 = rowView.findViewById(R.id.header2_details);
            TextView header3 = rowView.findViewById(R.id.header3_details);
            final PRUserTransaction t = transactions.get(position);

            String d = Utils.formatValueToDollars(t.getAmount(), bottomBar.getCurrency());
            String formattedAmount = t.getFormatedAmount();
            dollarAmountTextView.setText(!TextUtils.isEmpty(formattedAmount) ? formattedAmount : d);
            tDescTextView.setText(t.getDescription());

            // The scan button is shown and wired only for rows with a pending scan; otherwise it
            // keeps the layout's default visibility.
            if (t.hasScanPending()) {
                buttonScan.setVisibility(View.VISIBLE);
                buttonScan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startScanForTransaction(t.getId());
                    }
                });
            }

            // Each header is hidden when the transaction has none and otherwise shows its
            // context-formatted text.
            if (t.getHeader1() != null) {
                String header1Value = t.getHeader1().getFormatted(getApplicationContext());

                header1.setText(header1Value);
            } else {
                header1.setVisibility(View.GONE);
            }

            if (t.getHeader2() != null) {
                String header2Value = t.getHeader2().getFormatted(getApplicationContext());

                header2.setText(header2Value);
            } else {
                header2.setVisibility(View.GONE);
            }

            if (t.getHeader3() != null) {
                String header3Value = t.getHeader3().getFormatted(getApplicationContext());

                header3.setText(header3Value);
            } else {
                header3.setVisibility(View.GONE);
            }

            // Child rows are appended to the row after the main fields, in the order the server
            // sent them.
            List<PRUserTransaction> childTransactions = t.getChildTransactions();

            if (!Utils.isEmpty(childTransactions)) {
                for (int j = 0; j < childTransactions.size(); j++) {
                    addChildTransactionRow(rowView, inflater, parent, childTransactions.get(j));
                }
            }
            return rowView;
        }
    }

}
