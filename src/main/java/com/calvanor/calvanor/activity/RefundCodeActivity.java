/*
 * Lets an operator pick a refund amount in 50-cent steps, asks the SDK's API manager to create a
 * refund code for it, then shows the code with its expiry and offers to share the SMS text.
 * onCreate builds the amount choices from the chosen role's currency and the public config's
 * maximum, then wires the share icon and the create button. A successful create callback fills the
 * shared fields formattedCode, smsText and expiryText and reveals codeContainer. shareRefundCode
 * later sends whatever smsText the last successful response stored. Leaving through back or the
 * home button finishes with a slide-right animation.
 */
package com.calvanor.calvanor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.dialogs.ErrorDialog;
import com.calvanor.payrangesdk.CalvaNorSDK;
import com.calvanor.payrangesdk.enums.PRCurrency;
import com.calvanor.payrangesdk.listeners.PRApiResultCallback;
import com.calvanor.payrangesdk.models.PRBaseResponse;
import com.calvanor.payrangesdk.models.PRPublicConfig;
import com.calvanor.payrangesdk.models.PRRefundCode;
import com.calvanor.payrangesdk.models.PRRole;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RefundCodeActivity extends CalvaNorBaseActivity {

    private Spinner amountSpinner;
    private TextView refundCodeText;
    private TextView expirationText;
    private LinearLayout codeContainer;
    /**
     * Full SMS text from the last successful response, kept so the share icon can send it
     * unchanged.
     */
    private String smsText;
    /**
     * Code as displayed, split into two groups when it has eight characters.
     */
    private String formattedCode;
    private String expiryText;
    /**
     * Set only when the chosen role has a currency; while it stays null the create button never
     * calls the API.
     */
    private PRCurrency currency;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Finishing explicitly before overriding the transition makes the exit use the slide-right
        // animation instead of the default one.
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refund_code);

        setActionBarTitle(R.string.refund_code);

        amountSpinner = findViewById(R.id.refund_code_spinner);

        // Amounts are only offered when a role with a currency is chosen; otherwise the spinner
        // gets an empty list.
        PRRole role = AccountManager.getInstance().getChosenRole();
        List<String> amountList = new ArrayList<>();
        if (role != null && role.getCurrency() != null) {
            currency = role.getCurrency();
            PRPublicConfig config = AccountManager.getInstance().getPublicConfig();
            // Fallback cap of 15.00 when no public config is available.
            double maxQuickRefundAmount = 15.00D;
            if (config != null) maxQuickRefundAmount = config.getMaxQuickRefundAmount();
            // The double's one-decimal text gets a "0" appended, so with a "$" symbol and a 2.0
            // cap this yields "$0.50", "$1.00", "$1.50" and "$2.00". Position p therefore stands
            // for (p + 1) × 0.50, which the cents calculation below relies on.
            for(double i = 0.5; i <= maxQuickRefundAmount; i += 0.5)
                amountList.add(currency.symbol() + (i) + "0");
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, amountList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        amountSpinner.setAdapter(adapter);

        codeContainer = findViewById(R.id.refund_code_container);
        refundCodeText = findViewById(R.id.refund_code);
        expirationText = findViewById(R.id.refund_code_expiration);

        ImageView shareRefundCode = findViewById(R.id.share_refund_code);
        shareRefundCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareRefundCode();
            }
        });

        Button createRefundCode = findViewById(R.id.create_refund_code);
        createRefundCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String operatorId = AccountManager.getInstance().getChosenOperatorId();
                // Needs an operator id, a currency and a selected position; if any is missing the
                // click does nothing and shows no message.
                if (!TextUtils.isEmpty(operatorId) && currency != null && amountSpinner.getSelectedItemPosition() >= 0) {
                    showProgressDialog(R.string.progress_please_wait, R.string.progress_processing);
                    // each spinner step is 50 cents, starting at 50
                    int amountInCents = ((int) amountSpinner.getSelectedItemPosition() + 1) * 50;
                    // Every path through both callbacks dismisses the progress dialog shown above
                    // before it shows anything else.
                    CalvaNorSDK.INSTANCE.getApiManager()
                            .createRefundCode(amountInCents, operatorId, currency,
                                    new PRApiResultCallback<PRRefundCode>() {
                                        @Override
                                        public void onError(PRBaseResponse error) {
                                            dismissProgressDialog();
                                            // A null reason falls back to the generic
                                            // unknown-error text.
                                            String errorMsg = error.getReason();
                                            if (errorMsg != null) {
                                                new ErrorDialog(RefundCodeActivity.this, getString(R.string.dialog_title_error), errorMsg, null).show();
                                            } else {
                                                new ErrorDialog(RefundCodeActivity.this, getString(R.string.dialog_title_error),
                                                        getString(R.string.error_unknown), null).show();
                                            }
                                        }

                                        @Override
                                        public void onResponse(PRRefundCode response) {
                                            // after a good response we need to hide the spinner and show the code text view
                                            try {
                                                // Both the SMS text and the code must be present; a
                                                // response missing either one is treated as an
                                                // unknown error.
                                                if (response.getSmsText() != null && response.getCode() != null) {
                                                    // convert the code
                                                    String code = response.getCode();
                                                    formattedCode = code;
                                                    // An eight-character code such as "ABCD1234" is
                                                    // shown as "ABCD 1234"; codes of any other length
                                                    // are shown as received.
                                                    if (code.length() == 8)
                                                        formattedCode = code.substring(0, 4) + " " + code.substring(4, 8);

                                                    // save the full sms text
                                                    smsText = response.getSmsText();

                                                    // get the expiration into a decent number of days
                                                    Date expireDate = new Date(response.getExpires());
                                                    Date now = new Date();
                                                    String dateExpireText = "" + (int) Math.ceil(Math.round((expireDate.getTime() - (now.getTime() / 1000)) / (60.0 * 60 * 24) * 100.0) / 100.0);
                                                    expiryText = String.format(getString(R.string.refund_code_expiry), dateExpireText);

                                                    // make the code visible and get the expiry and display it
                                                    codeContainer.setVisibility(View.VISIBLE);
                                                    // Only the displayed code is reformatted; smsText
                                                    // keeps the server's wording for sharing.
                                                    refundCodeText.setText(String.format(getString(R.string.refund_code_text), formattedCode));
                                                    expirationText.setText(expiryText);

                                                    // hide the progress spinner
                                                    dismissProgressDialog();
                                                } else {
                                                    dismissProgressDialog();
                                                    new ErrorDialog(RefundCodeActivity.this, getString(R.string.dialog_title_error),
                                                            getString(R.string.error_unknown), null).show();
                                                }
                                            } catch (Exception ex) {
                                                // still dismiss the progress dialog
                                                dismissProgressDialog();
                                                // show an "unknown" error
                                                new ErrorDialog(RefundCodeActivity.this, getString(R.string.dialog_title_error),
                                                        getString(R.string.error_unknown), null).show();
                                            }
                                        }
                                    });
                }
            }
        });

        // default to 2.00
        amountSpinner.setSelection(3);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up button goes through onBackPressed so it gets the same finish and animation.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void shareRefundCode() {
        // The text is sent as plain text through a system chooser with no title.
        String shareBody = smsText;
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        sharingIntent.setType("text/plain");
        startActivity(Intent.createChooser(sharingIntent, null));
    }
}
