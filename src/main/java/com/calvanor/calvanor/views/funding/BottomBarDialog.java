/*
 * Bottom-sheet dialog that holds a FundingBar inflated from the bottom_bar_sheet layout and keeps
 * it expanded. Outside touches and back do not cancel it, and a drag is answered by re-expanding
 * the sheet. Each constructor inflates the layout and hands the listener to the bar. Each show()
 * then has the bar load its web page, and updateUI gives the bar its wallet, activity and mode and
 * opens it. The remaining public methods pass Google Pay results and the currency-change setting
 * to the bar.
 */
package com.calvanor.calvanor.views.funding;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.calvanor.calvanor.R;

import org.json.JSONObject;

public class BottomBarDialog extends BottomSheetDialog implements DialogInterface.OnShowListener {

    /**
     * Holds the application context of whatever context was passed in.
     */
    protected Context context;
    private FundingBar fundingBar;
    /**
     * Stays null when the dialog is built with the cancelable constructor, so the bar then has no
     * listener.
     */
    private FundingBar.FundingBarListener fundingBarListener;

    public BottomBarDialog(@NonNull Context context, FundingBar.FundingBarListener fundingBarListener) {
        this(context, R.style.BottomSheetDialogTheme, fundingBarListener);
    }

    /**
     * Runs at the end of each constructor, after fundingBarListener is set, because the listener
     * is read here.
     */
    private void initView() {
        View view = getLayoutInflater().inflate(R.layout.bottom_bar_sheet,null);
        setContentView(view);
        fundingBar = findViewById(R.id.funding_bar);
        fundingBar.setFundingBarListener(this.fundingBarListener);
        setCanceledOnTouchOutside(false);
        // These flags, together with the drag callback below, keep the sheet up until code
        // dismisses it.
        setCancelable(false);
        setOnShowListener(this);

        // Looked up by the Material library's sheet container id; the behavior setup is skipped if
        // the container is missing.
        FrameLayout bottomSheet = findViewById(R.id.design_bottom_sheet);
        if(bottomSheet != null) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // Whenever the user starts dragging, the state is forced back to expanded, so
                    // the sheet cannot be pulled down.
                    if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                        BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) { }
            });
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // The cast holds because this listener is registered only on this dialog, in initView.
        BottomSheetDialog d = (BottomSheetDialog) dialog;
        FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
        if(bottomSheet != null) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            // The sheet is expanded on every show, and setHideable(false) stops it from being
            // swiped away.
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            BottomSheetBehavior.from(bottomSheet).setHideable(false);
        }
    }

    @Override
    public void show() {
        // super.show runs first so the dialog is visible before the bar starts loading its page;
        // the page reloads on every show.
        super.show();
        if (fundingBar != null) {
            fundingBar.onShow();
        }
    }

    /**
     * Supplies the activity that the bar needs for browser launches and UI-thread work triggered
     * by page messages, then opens the bar.
     */
    public void updateUI(String fundingId, Activity activity, boolean showWallets){
        fundingBar.updateUI(fundingId, activity, showWallets);
        fundingBar.openFundingBar();
    }

    public BottomBarDialog(@NonNull Context context, @StyleRes int theme, FundingBar.FundingBarListener fundingBarListener) {
        super(context, theme);
        this.context = context.getApplicationContext();
        this.fundingBarListener = fundingBarListener;
        initView();
    }

    public BottomBarDialog(@NonNull Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context.getApplicationContext();
        this.fundingBarListener = null;
        initView();
    }

    public void fundWithGooglePay(String token, int convenienceFee, JSONObject resp){
        // The total amount is passed as 0. The bar forwards either the token or resp to the page.
        fundingBar.onGooglePayTokenRecieved(token, convenienceFee, 0, resp);
    }

    public void setAllowCurrencyChange(boolean allowCurrencyChange){
        fundingBar.setAllowCurrencyChange(allowCurrencyChange);
    }
}
