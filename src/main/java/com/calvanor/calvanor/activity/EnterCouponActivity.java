/*
 * Lets the user type a coupon code and submit it to CouponRedemptionHelper. Each outcome is logged
 * as an analytics event, and on success the activity returns RESULT_OK with a "coupon_added"
 * extra. The submit button is enabled only while the field holds text.
 */
package com.calvanor.calvanor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.calvanor.flurry.FlurryManager;
import com.calvanor.calvanor.AccountManager;
import com.calvanor.calvanor.R;
import com.calvanor.calvanor.helpers.CouponRedemptionHelper;

public class EnterCouponActivity extends CalvaNorBaseActivity implements View.OnClickListener {

    private EditText couponField;
    private CouponRedemptionHelper redemptionHelper;

    /**
     * The caller receives RESULT_OK with "coupon_added" set to "YES"; on failure the activity
     * stays open.
     */
    private void finishWithCoupon() {
        Intent returnCouponData = new Intent();
        returnCouponData.putExtra("coupon_added", "YES");
        setResult(RESULT_OK, returnCouponData);
        finish();
    }

    /**
     * Logs EVENT_COUPON_REDEEM with status "success" or "failure".
     */
    private void logRedemption(boolean isSuccess) {
        FlurryManager.logEvent("EVENT_COUPON_REDEEM", FlurryManager.getDataMap("status", isSuccess ? "success" : "failure"));
    }

    /**
     * The helper is built on the first tap and reused. Every tap redeems the field's current text
     * with true as the second argument, and sets the inherited accountManager field first.
     */
    @Override
    public void onClick(View view) {
        accountManager = AccountManager.getInstance();
        if (redemptionHelper == null) {
            redemptionHelper = new CouponRedemptionHelper(
                    this,
                    new CouponRedemptionHelper.CouponRedemptionListener() {

                        @Override
                        public void onRedemption(boolean success) {
                            logRedemption(success);
                            if (success) {
                                finishWithCoupon();
                            }
                        }
                    }
            );
        }
        redemptionHelper.redeemCoupon(couponField.getText().toString(), true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_enter_coupon);
        setActionBarTitle(R.string.coupon_enter_code);

        final Button submitBtn = findViewById(R.id.btn_submit_coupon);
        submitBtn.setEnabled(false);

        couponField = findViewById(R.id.coupon_field);
        couponField.setText("");
        // onTextChanged enables the button on any change, but afterTextChanged runs after it and
        // sets the final state by length, so clearing the field disables the button again.
        couponField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                submitBtn.setEnabled(true);
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
                // not used
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    submitBtn.setEnabled(true);
                } else {
                    submitBtn.setEnabled(false);
                }
            }
        });
        submitBtn.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //To focus on the edittext box on resuming this activity
        couponField.requestFocus();
    }

}
